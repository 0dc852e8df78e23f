/*
 * Color math for blending, alpha and brightness changes, tint filters, and picking a background
 * and text color pair from cover art. extractCoverColors drives the cover path. It takes a palette
 * from CoverImageColor and asks selectBackgroundColor for a contrasting text color among up to
 * four secondary swatches. It then nudges the primary color if the pair is still too close.
 * Contrast is judged with getLuminance, a weighted channel sum on a 0..1000 scale, and the
 * thresholds 300, 450, 550 and 800 all refer to that scale. The object holds no state.
 */
package air.stellio.player.Utils

import air.stellio.player.Datas.CoverImageColor
import air.stellio.player.MainActivity

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ColorMatrixColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter

import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow

object ColorUtils {
    /**
     * Channels are unpacked by hand, so any alpha byte in rgb is ignored.
     */
    private fun rgbToHsv(rgb: Int): FloatArray =
        FloatArray(3).apply {
            Color.RGBToHSV((rgb shr 16) and 0xff, (rgb shr 8) and 0xff, rgb and 0xff, this)
        }

    /**
     * Only the low 8 bits of alpha survive the shift, so it should be 0..255; any alpha already in
     * color is replaced.
     */
    fun withAlpha(color: Int, alpha: Int) =
        (color and 0xffffff) or (alpha shl 24)

    /**
     * The weights 299, 587 and 114 sum to 1000, so dividing by 255 maps black to 0 and white to
     * 1000; pure red gives 299.
     */
    private fun Int.getLuminance(): Int {
        val components = toRgbArray()
        return (components[0] * 299 + components[1] * 587 + components[2] * 114) / 255
    }

    fun blendArgb(
        c1a: Int,
        c1r: Int,
        c1g: Int,
        c1b: Int,
        c2a: Int,
        c2r: Int,
        c2g: Int,
        c2b: Int,
        ratio: Float
    ): Int {
        // ratio weights the first color: 1 returns c1 and 0 returns c2. For example, ratio 0.25
        // with channels 255 and 0 gives 63.75, rounded to 64.
        val inverseRatio = 1f - ratio
        val a = c1a * ratio + c2a * inverseRatio
        val r = c1r * ratio + c2r * inverseRatio
        val g = c1g * ratio + c2g * inverseRatio
        val b = c1b * ratio + c2b * inverseRatio
        return Color.argb(Math.round(a), Math.round(r), Math.round(g), Math.round(b))
    }

    /**
     * Multiplies each pixel by color channel by channel, so white becomes color and black stays
     * black.
     */
    fun createMultiplyFilter(color: Int): ColorFilter =
        PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)

    fun createTintFilter(color: Int): ColorFilter =
        createColorMatrixFilter(Color.red(color), Color.green(color), Color.blue(color))

    data class CoverColors(
        val backgroundColor: Int = Color.TRANSPARENT,
        val textColor: Int = Color.TRANSPARENT
    )

    /**
     * Alpha is dropped; indices 0, 1 and 2 hold red, green and blue.
     */
    fun Int.toRgbArray() =
        intArrayOf(
            (this shr 16) and 0xFF,
            (this shr 8) and 0xFF,
            this and 0xFF
        )

    fun scaleAlpha(color: Int, factor: Float): Int {
        // For example, alpha 200 with factor 0.5 becomes 100; the RGB bits are kept as they are.
        val alpha = Math.round(Color.alpha(color) * factor)
        return (alpha shl 24) or (color and 0x00FFFFFF)
    }

    fun blendColors(c1: Int, c2: Int, ratio: Float): Int =
        blendArgb(
            Color.alpha(c1), Color.red(c1), Color.green(c1), Color.blue(c1),
            Color.alpha(c2), Color.red(c2), Color.green(c2), Color.blue(c2),
            ratio
        )

    fun adjustBrightness(color: Int, factor: Float, maxScale: Float): Int {
        // Index 2 of the HSV array is the value channel. Its multiplier is 1 + maxScale*(1 -
        // factor): maxScale 0.2 with factor 0 gives 1.2, factor 1 leaves it unchanged, and a
        // negative factor raises it further. Only the top end is capped.
        val hsl = rgbToHsv(color)
        // Scale the brightness value, capped at 1
        hsl[2] *= 1f + maxScale - maxScale * factor
        if (hsl[2] > 1f) hsl[2] = 1f

        return Color.HSVToColor(hsl)
    }

    fun darkenComponents(colors: IntArray, alphaFactor: Float) {
        // Scales each channel in place by 1 - alphaFactor and clamps to 0..255; for example, 200
        // with 0.15 gives 170.
        val multiplier = 1.0 - alphaFactor
        val r = Math.round(colors[0] * multiplier).toInt()
        val g = Math.round(colors[1] * multiplier).toInt()
        val b = Math.round(colors[2] * multiplier).toInt()
        colors[0] = if (r < 0) 0 else if (r > 255) 255 else r
        colors[1] = if (g < 0) 0 else if (g > 255) 255 else g
        colors[2] = if (b < 0) 0 else if (b > 255) 255 else b
    }

    fun extractCoverColors(bitmap: Bitmap): CoverColors? {
        // Returns null when no palette can be built from the bitmap.
        val palette = CoverImageColor.fromBitmap(bitmap) ?: return null
        val primaryColor = palette.colors!![0]
        // At most five swatches are used: index 0 is the primary, and the remaining ones (up to
        // four) are candidates, each paired with its entry in colorCount.
        val colorCount = palette.colorsCount.coerceAtMost(5)

        // Select a textColor that contrasts with the primary color
        val textColor = if (colorCount > 1) {
            selectBackgroundColor(
                    primaryColor,
                    palette.colors!!.sliceArray(1 until colorCount),
                    palette.colorCount!!.sliceArray(1 until colorCount)
                )
        } else {
            selectBackgroundColor(primaryColor)
        }

        // If the picked textColor is similar to the primary, adjust the background
        val primaryLuminance = primaryColor.getLuminance()
        val textLuminance = textColor.getLuminance()
        // A luminance gap under 450 counts as too close. For example, primary 600 with text 400
        // takes the else branch with factor -0.2, so the primary's brightness is multiplied by
        // 1.24. A brighter text color instead darkens the primary by 15%.
        val backgroundColor = if (abs(primaryLuminance - textLuminance) < 450) {
            if (textLuminance > primaryLuminance)
                darkenColor(primaryColor, 0.15f)
            else
                adjustBrightness(primaryColor, (textLuminance - primaryLuminance) / 1000f, 0.2f)
        } else {
            primaryColor
        }

        return CoverColors(
            backgroundColor,
            textColor
        )
    }

    /**
     * Picks the color to pair with primaryColor. Without secondaries it starts from primaryColor
     * itself and relies on the final adjustment below.
     */
    private fun selectBackgroundColor(
        primaryColor: Int,
        secondaryColors: IntArray? = null,
        counts: IntArray? = null
    ): Int {
        val primaryLuminance = primaryColor.getLuminance()
        val primaryHue = rgbToHsv(primaryColor)[0]
        var backgroundColor = primaryColor

        if (secondaryColors?.isNotEmpty() == true) {
            var max = 0
            var maxScore = 0f
            var maxIndex = 0
            var maxLuminance = 0
            for (i in secondaryColors.indices) {
                val color = secondaryColors[i]
                val luminance = color.getLuminance()
                val hsv = rgbToHsv(color)
                val hue = hsv[0]
                val saturation = hsv[1]
                val brightness = hsv[2]
                // Hue distance wraps around the circle: 350 and 10 degrees are 20 apart, not 340.
                val hueDiff = abs(hue - primaryHue).let {
                    if (it > 180f) 360f - it else it
                }
                val luminanceDiff = abs(luminance - primaryLuminance)
                // Tracks the candidate farthest in luminance from the primary; it is used when no
                // candidate earns a positive score.
                if (maxLuminance < luminanceDiff) {
                    maxLuminance = luminanceDiff
                    max = i
                }
                // Candidates with luminance under 300 score zero and can never win on score.
                val score = if (luminance < 300.0f) {
                    0.0f
                } else {
                    saturation * 0.1f + brightness * 0.2f + hue * 0.2f / 360f + counts!![i] / counts[0]
                }

                // A candidate wins only with a higher score, a luminance above the primary's, and
                // a hue gap over 40 degrees unless the primary is darker than 300.
                if (maxScore < score && (
                        primaryLuminance < 300.0f || hueDiff > 40.0f
                    )
                    && (
                        primaryLuminance < 550 || luminance < primaryLuminance
                    )
                    && (
                        luminance < 0 || primaryLuminance < luminance
                        )
                ) {
                    maxScore = score
                    maxIndex = i
                }
            }
            backgroundColor = if (maxScore == 0f) {
                secondaryColors[max]
            } else {
                secondaryColors[maxIndex]
            }
        }
        val backgroundLuminance = backgroundColor.getLuminance()
        // Adjusts when the gap is under 550 or the primary lies outside 300..800. A primary of 800
        // or more darkens the choice by lum/1000*0.65, so 900 keeps 41.5% of each channel.
        // Otherwise brightness is scaled by 2.6 - 1.6*lum/800, for example 2.2 for a primary of
        // 200.
        backgroundColor = if (abs(primaryLuminance - backgroundLuminance) < 550
            || primaryLuminance.toFloat() !in 300f..800f
        ) {
            if (primaryLuminance >= 800f) {
                darkenColor(backgroundColor, primaryLuminance / 1000.0f * 0.65f)
            } else {
                val newLuminance = adjustBrightness(backgroundColor, primaryLuminance / 800.0f, 1.6f)
                if (abs(newLuminance.getLuminance() - primaryLuminance) < 450) {
                    // Still too close to the primary luminance, fall back to white
                    Color.WHITE
                } else {
                    newLuminance
                }
            }
        } else {
            backgroundColor
        }
        return backgroundColor
    }

    /**
     * alpha is the fraction removed from each channel; the result is always fully opaque.
     */
    fun darkenColor(primaryColor: Int, alpha: Float) =
        primaryColor.toRgbArray().apply {
            darkenComponents(this, alpha)
        }.run {
            Color.rgb(get(0), get(1), get(2))
        }

    // r, g and b are channel values in 0..255
    fun createColorMatrixFilter(r: Int, g: Int, b: Int): ColorFilter {

        // Each output channel is its factor times the source pixel's R+G+B, and alpha passes
        // through. A grey 85,85,85 pixel maps exactly to the tint color, and brighter pixels
        // saturate.
        val rfactor = r / 255f
        val gfactor = g / 255f
        val bfactor = b / 255f

        val colorMatrix = floatArrayOf(
            rfactor, rfactor, rfactor, 0f, 0f,
            gfactor, gfactor, gfactor, 0f, 0f,
            bfactor, bfactor, bfactor, 0f, 0f,
            0f, 0f, 0f, 1f, 0f
        )

        return ColorMatrixColorFilter(colorMatrix)
    }

    /**
     * Integer.toHexString drops leading zeros, so a color with alpha below 0x10 yields fewer than
     * eight digits; 0x00FF0000 gives #FF0000.
     */
    fun toHexString(color: Int) =
        "#${Integer.toHexString(color).toUpperCase()}"

    /**
     * Keeps the dominant color's hue. Low saturation is raised to its square root but not past
     * saturationTreshhold, so 0.04 becomes 0.2 with a threshold of 0.3. The value channel is
     * replaced by baseVibrancy plus a boost capped at saturationFactor; a non-positive threshold
     * gives no boost.
     */
    fun deriveColorFromBitmap(
        bitmap: Bitmap,
        saturationTreshhold: Float,
        saturationFactor: Float,
        baseVibrancy: Float
    ): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(MainActivity.nativeBridge.getDominantColor(bitmap), hsv)

        if (hsv[1] < saturationTreshhold) {
            hsv[1] = min(hsv[1].toDouble().pow(0.5).toFloat(), saturationTreshhold)
        }
        val vibrance = min(
            if (saturationTreshhold <= 0) 0f else saturationFactor * ((1.0f - hsv[1]) / saturationTreshhold),
            saturationFactor
        )
        hsv[2] = baseVibrancy + vibrance

        return Color.HSVToColor(hsv)
    }

    /**
     * A null argument leaves that corner's current radius; with all four null the view is
     * untouched.
     */
    fun setCornerRadii(
        view: SimpleDraweeView,
        topLeft: Float? = null,
        topRight: Float? = null,
        bottomRight: Float? = null,
        bottomLeft: Float? = null
    ) {
        if (topLeft == null && topRight == null && bottomRight == null && bottomLeft == null) {
            return
        }

        val roundStuff =
            view.hierarchy.roundingParams
                ?: RoundingParams()

        // Fresco's eight-entry layout holds an x and a y radius for each corner, clockwise from
        // top-left, which is why each corner writes two slots.
        val radii =
            roundStuff.cornersRadii
                ?: FloatArray(8)

        topLeft?.let {
            radii[0] = it
            radii[1] = it
        }

        topRight?.let {
            radii[2] = it
            radii[3] = it
        }

        bottomRight?.let {
            radii[4] = it
            radii[5] = it
        }

        bottomLeft?.let {
            radii[6] = it
            radii[7] = it
        }

        // Assigning roundingParams back applies the change to the hierarchy, and invalidate
        // requests a redraw.
        view.hierarchy.roundingParams = roundStuff.apply { setCornersRadii(radii) }
        view.invalidate()
    }
}
