/*
 * Produces a blurred bitmap without touching the caller's bitmap. blur first shrinks or copies the
 * input, then blurs that copy in place, using RenderScript's intrinsic blur or, as a fallback, a
 * native iterative box blur. A RenderScript failure is stored in shared state, so every later call
 * in the process goes straight to the box blur.
 */
package air.stellio.player.Utils

import air.stellio.player.App
import air.stellio.player.Helpers.AppLogger

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.os.Build
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

import com.facebook.imagepipeline.nativecode.NativeBlurFilter

object BlurUtils {

    /**
     * Set after any RenderScript error and never cleared.
     */
    private var renderScriptFailed = false
    /**
     * Upper bound in pixels for either side of the bitmap that gets blurred.
     */
    private var maxBitmapSize = ResourcesHelper.dpToPx(160)

    fun blur(sentBitmap: Bitmap, radius: Int, useRenderScripts: Boolean = true): Bitmap {
        // A bitmap over the limit in either side is squashed to a square, so 640x480 becomes
        // maxBitmapSize by maxBitmapSize without keeping its aspect ratio. A smaller one is copied
        // as mutable, using ARGB_8888 when its config is unknown.
        val isBigger = sentBitmap.width > maxBitmapSize || sentBitmap.height > maxBitmapSize
        AppLogger.logDebug("fastblur call, isBigger = $isBigger radius = $radius")
        val bitmap = if (isBigger) Bitmap.createScaledBitmap(
            sentBitmap,
            maxBitmapSize,
            maxBitmapSize,
            false
        ) else sentBitmap.copy(sentBitmap.config ?: Bitmap.Config.ARGB_8888, true)

        // The intrinsic blur accepts radii only up to 25, so larger radii always use the box blur.
        if (Build.VERSION.SDK_INT > 17 &&
            useRenderScripts &&
            !renderScriptFailed &&
            radius <= 25
        ) {
            try {
                blurRenderScript(bitmap, radius)
            } catch (e: Throwable) {
                AppLogger.logException(e)
                renderScriptFailed = true
                // Blurs the same copy with three box passes, so the caller still gets a blurred
                // result after the error.
                NativeBlurFilter.iterativeBoxBlur(bitmap, 3, radius)
            }
        } else {
            NativeBlurFilter.iterativeBoxBlur(bitmap, 3, radius)
        }

        return bitmap
    }

    @TargetApi(17)
    fun blurRenderScript(bitmap: Bitmap, radius: Int) {
        var renderScript: RenderScript? = null
        try {
            renderScript = RenderScript.create(App.instance)
            renderScript!!.setMessageHandler(RenderScript.RSMessageHandler())
            renderScript.let { renderScriptNonNull ->
                val input = Allocation.createFromBitmap(
                    renderScriptNonNull,
                    bitmap,
                    Allocation.MipmapControl.MIPMAP_NONE,
                    Allocation.USAGE_SCRIPT
                )
                val output = Allocation.createTyped(renderScriptNonNull, input.type)

                val scriptIntrinsicBlur = ScriptIntrinsicBlur.create(
                    renderScriptNonNull,
                    Element.U8_4(renderScriptNonNull)
                )

                scriptIntrinsicBlur.run {
                    setRadius(radius.toFloat())

                    setInput(input)

                    forEach(output)
                }
                output.copyTo(bitmap)

                input.destroy()
                output.destroy()
                scriptIntrinsicBlur.destroy()
            }
        } finally {
            renderScript?.destroy()
        }
    }
}
