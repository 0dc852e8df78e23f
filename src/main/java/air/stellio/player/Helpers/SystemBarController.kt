/*
 * Draws a colored strip behind the navigation bar and moves registered views' padding or margins
 * so they clear it. The window insets listener from installInsetsListener reads the stable insets
 * and picks the bar side (bottom, right, left or none) and its size. It then calls
 * applyNavBarSide, which pushes a side padding into every ContentGroup and sizes a FrameLayout
 * added to the decor view. Per-side colors come from an int array resource and set a visibility
 * state, the painted bar color and the light-icon flag. In disabled mode the insets pass through
 * untouched and colors go to the window's navigationBarColor. setDisabled must run first, because
 * it is the only place contentGroups is assigned; createFor calls it before installing the
 * listener.
 */
package air.stellio.player.Helpers

import air.stellio.player.AbsMainActivity
import air.stellio.player.R
import air.stellio.player.Utils.printDebug
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ViewUtils
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowInsets
import android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
import android.widget.FrameLayout
import androidx.core.graphics.ColorUtils

class SystemBarController {
    private val activity: Activity

    private var disabled: Boolean = false
    /**
     * Keyed by group index. A group is created on first use by getContentGroup. Reading this
     * before setDisabled has run throws UninitializedPropertyAccessException.
     */
    private lateinit var contentGroups: MutableMap<Int, ContentGroup>

    /**
     * Created lazily by ensureContentFrame on the first applyNavBarSide outside disabled mode.
     * While it is null, every ?. update of the frame is skipped.
     */
    private var contentFrame: FrameLayout? = null

    // nav bar position settings
    private var lastContentPadding = Rect()
    /**
     * lastContentPadding is the Rect last pushed to the groups; it is compared by value to skip
     * repeats and is given to groups created later. navBarPadding is the rect the listener last
     * passed down as system window insets.
     */
    private var navBarPadding = Rect()
    /**
     * One of BOTTOM, RIGHT, LEFT or ILLEGAL_SIDE. navBarSize is the bar's inset thickness in
     * pixels, written only by updateSideFromRect.
     */
    private var navBarSide = ILLEGAL_SIDE
    private var navBarSize: Int = 0

    /**
     * Set from the alpha of backgroundColor by classifyContentColor, or forced to VISIBILITY_BLEND
     * by updateColorsAnimated. blendColorFor and isLightBackground both read it.
     */
    private var visibilityState: Int = VISIBILITY_DEFAULT

    // color settings
    private var backgroundColor: Int? = null
    /**
     * Last applied values. Each is compared before being applied again, so an unchanged value does
     * not touch the window or the frame. null means not applied yet.
     */
    private var navBarColor: Int? = null
    private var lightIcons: Boolean? = null

    /**
     * Start and end colors of an animated change. updateColorsAnimated fills them, and
     * blendColorFor interpolates between them for the fraction passed to setBlendFraction.
     */
    private var targetNavBarColor: Int? = null
    private var previousNavBarColor: Int? = null

    /**
     * Each default side color has alpha 0, so classifyContentColor maps it to
     * VISIBILITY_INVISIBLE.
     */
    private var leftColor: Int = 0xFFFFFF
    private var rightColor: Int = 0xFFFFFF
    private var bottomColor: Int = 0xFFFFFF
    /**
     * Mixed into the bar color only in VISIBILITY_VISIBLE_WITH_ALPHA (see blendColors).
     */
    private var tintColor: Int = 0

    // constructors
    constructor(
        activity: Activity,
        attrId: Int = 0,
        colorArrayId: Int? = null
    ) {
        // Must be assigned before loadColors, which resolves resources through the activity.
        this.activity = activity
        loadColors(attrId, colorArrayId)
    }

    /**
     * Maps the alpha of backgroundColor: 0 gives INVISIBLE, 1..127 gives VISIBLE and 128..255
     * gives VISIBLE_WITH_ALPHA. For example, alpha 96 gives VISIBLE, alpha 192 gives
     * VISIBLE_WITH_ALPHA, and a null color gives DEFAULT.
     */
    private fun classifyContentColor(): Int = // return visibilityState
        backgroundColor?.let {
            val alpha = Color.alpha(it)
            when {
                alpha == 0 -> VISIBILITY_INVISIBLE
                alpha in 1..127 -> VISIBILITY_VISIBLE
                else -> VISIBILITY_VISIBLE_WITH_ALPHA
            }
        } ?: VISIBILITY_DEFAULT

    /**
     * The field is stored first because buildSidePadding reads this.navBarSide and not its
     * argument. Example: side RIGHT with navBarSize 126 gives Rect(0,0,126,0), which is pushed to
     * every group, and a 126 px wide strip is shown on the right.
     */
    private fun applyNavBarSide(navBarSide: Int) {
        this.navBarSide = navBarSide
        val paddingWidth = if (navBarSide == ILLEGAL_SIDE) 0 else navBarSize
        val padding = buildSidePadding(paddingWidth)
        // Rect equality compares the four edges, so re-applying the same side and size leaves the
        // views alone.
        if (padding != lastContentPadding) {
            contentGroups.values.forEach {
                it.applyPadding(padding, navBarSide)
            }
            lastContentPadding = padding
        }

        // The frame is used only outside disabled mode. In disabled mode the color is set on the
        // window instead.
        if (!disabled) {
            if (contentFrame == null) {
                ensureContentFrame()
            }

            if (navBarSide == ILLEGAL_SIDE) {
                contentFrame!!.visibility = View.GONE
            } else {
                // A bottom bar gets a full-width strip of the bar's height at the bottom. A side
                // bar gets a full-height strip of the bar's width against that edge.
                val nfl = if (navBarSide == BOTTOM) {
                    FrameLayout.LayoutParams(MATCH_PARENT, paddingWidth).also {
                        it.gravity = Gravity.BOTTOM
                    }
                } else {
                    FrameLayout.LayoutParams(paddingWidth, MATCH_PARENT).also {
                        if (navBarSide == LEFT) {
                            it.gravity = Gravity.LEFT
                        } else {
                            it.gravity = Gravity.RIGHT
                        }
                    }
                }
                contentFrame!!.layoutParams = nfl
                contentFrame!!.visibility = View.VISIBLE
            }
        }
        // When the bar is gone in enabled mode, the previous colors are kept. In disabled mode
        // with no side, getSideColor is null, so setContentColor only stores null.
        if (disabled || navBarSide != ILLEGAL_SIDE) {
            val sideColor = getSideColor()
            if (sideColor != backgroundColor) {
                setContentColor(sideColor)
            }
        }
    }

    /**
     * null when no bar side is known.
     */
    private fun getSideColor() = when (navBarSide) {
        LEFT -> leftColor
        RIGHT -> rightColor
        BOTTOM -> bottomColor
        else -> null
    }

    /**
     * In enabled mode, INVISIBLE hides the frame and BLEND shows it. Other states leave the frame
     * as applyNavBarSide set it.
     */
    private fun setVisibilityState(visibility: Int) {
        visibilityState = visibility
        if (disabled) return

        when {
            visibilityState == VISIBILITY_INVISIBLE -> contentFrame?.visibility = View.GONE
            visibility == VISIBILITY_INVISIBLE || visibility == VISIBILITY_BLEND -> contentFrame?.visibility = View.VISIBLE
        }
    }

    /**
     * Resets every side to its default, then reads the array: index 0 is bottom, 1 is right and 2
     * is left. Below API O, indexes 3..5 override them when present. For example, a 4-entry array
     * on API 25 gives bottom=[3], right=[1], left=[2]. colorArrayId wins over attrId, and a
     * resolved id of 0 keeps the defaults.
     */
    private fun loadColors(attrId: Int, colorArrayId: Int?) {
        leftColor = 0xFFFFFF
        rightColor = 0xFFFFFF
        bottomColor = 0xFFFFFF

        val id = colorArrayId ?: ResourcesHelper.resolveAttrResourceId(attrId, activity)
        if (id != 0) {
            val colorArray = activity.resources.getIntArray(id)

            if (colorArray.isNotEmpty()) {
                bottomColor = colorArray[0]

                if (colorArray.size > 1) {
                    rightColor = colorArray[1]

                    if (colorArray.size > 2) {
                        leftColor = colorArray[2]
                    }
                }
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && colorArray.size > 3) {
                bottomColor = colorArray[3]

                if (colorArray.size > 4) {
                    rightColor = colorArray[4]

                    if (colorArray.size > 5) {
                        leftColor = colorArray[5]
                    }
                }
            }
        }
    }

    /**
     * Order matters here: the visibility state is updated first because blendColorFor and
     * isLightBackground both read it. A null color is only stored, and nothing is repainted.
     */
    private fun setContentColor(color: Int?) {
        backgroundColor = color
        if (color != null) {
            val newVisibility = classifyContentColor()
            if (newVisibility != visibilityState) {
                setVisibilityState(newVisibility)
            }

            val newNavBarColor = blendColorFor()
            if (newNavBarColor != navBarColor) {
                setNavBarColor(newNavBarColor)
            }

            // Computed from the new bar color, not from the side color.
            val lightIcons = isLightBackground(newNavBarColor)
            if (lightIcons != this.lightIcons) {
                applyLightIcons(lightIcons, newNavBarColor)
            }
        }
    }

    /**
     * Returns false below Lollipop or if any step throws; createFor treats false as failure. The
     * window's own bar color is set to 0, which is fully transparent in ARGB. Only the left, right
     * and bottom stable insets are used to find the bar.
     */
    fun installInsetsListener(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false
        try {
            activity.window.navigationBarColor = 0
            activity.window.decorView.setOnApplyWindowInsetsListener { v, insets ->
                val newPadding = Rect(
                        insets.stableInsetLeft,
                        0,
                        insets.stableInsetRight,
                        insets.stableInsetBottom
                )
                // Also updates navBarSize as a side effect.
                val nbSide = updateSideFromRect(newPadding)

                val windowInsets: WindowInsets

                // Disabled mode passes the insets through unchanged. The side is still tracked, so
                // applyNavBarSide keeps the colors current.
                if (disabled) {
                    windowInsets = v.onApplyWindowInsets(insets)
                } else {
                    // On the same side, the rect stored last time is reused. On a new side, the
                    // inset on the bar side is zeroed so the views below get no system inset
                    // there; the groups pad them instead. Example: a new bottom bar with insets
                    // (0,0,0,144) passes (0,0,0,0) down.
                    if (nbSide == navBarSide) {
                        if (nbSide != ILLEGAL_SIDE) {
                            newPadding.set(navBarPadding)
                        }
                    } else when (nbSide) {
                        BOTTOM -> newPadding.bottom = 0
                        RIGHT -> newPadding.right = 0
                        LEFT -> newPadding.left = 0
                    }
                    navBarPadding = newPadding
                    // The stable insets were read, but it is the system window insets that are
                    // replaced before dispatch to the decor view.
                    windowInsets = v.onApplyWindowInsets(insets.replaceSystemWindowInsets(
                            newPadding.left,
                            newPadding.top,
                            newPadding.right,
                            newPadding.bottom)
                    )
                }

                // Runs after the insets are dispatched, and only when the side changes.
                if (navBarSide != nbSide) {
                    applyNavBarSide(nbSide)
                }

                windowInsets
            }

            // Applied only in enabled mode on API P and later.
            if (!disabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                activity.window.attributes.layoutInDisplayCutoutMode = LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }

            return true
        } catch (exception: Exception) {
            exception.printDebug()
            return false
        }
    }

    /**
     * Puts the given width on the edge named by the navBarSide field; for ILLEGAL_SIDE the rect
     * stays all zero.
     */
    private fun buildSidePadding(padding: Int): Rect {
        val newPadding = Rect(0, 0, 0, 0)

        when (navBarSide) {
            LEFT -> newPadding.left = padding
            RIGHT -> newPadding.right = padding
            BOTTOM -> newPadding.bottom = padding
        }

        return newPadding
    }

    /**
     * INVISIBLE gives 0. VISIBLE doubles the alpha plus one, so 96 becomes 193 and the range
     * 1..127 maps to 3..255. VISIBLE_WITH_ALPHA maps 128..255 to 1..255, so 192 becomes 129, and
     * then mixes the result with tintColor. BLEND interpolates prev→tar and returns null when
     * there is no fraction, which is the case for calls from setContentColor and setTintColor.
     * DEFAULT gives null.
     */
    private fun blendColorFor(blendFraction: Float? = null): Int? {
        return when (visibilityState) {
            VISIBILITY_INVISIBLE -> 0

            // like background (visible), but with more opacity
            VISIBILITY_VISIBLE -> backgroundColor?.let {
                val newAlpha = Color.alpha(it) * 2 + 1
                ColorUtils.setAlphaComponent(it, newAlpha)
            }

            VISIBILITY_VISIBLE_WITH_ALPHA -> backgroundColor?.let {
                val newAlpha = (Color.alpha(it) - 128) * 2 + 1
                blendColors(tintColor, ColorUtils.setAlphaComponent(it, newAlpha))
            }

            VISIBILITY_BLEND -> {
                val prev = previousNavBarColor
                val tar = targetNavBarColor
                if (prev != null &&  tar != null && blendFraction != null)
                    ColorUtils.blendARGB(prev, tar, blendFraction)
                else null
            }

            else -> null
        }
    }

    /**
     * A null color is stored but nothing is painted. In enabled mode the paint is skipped while
     * the frame does not exist yet.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun setNavBarColor(newNavBarColor: Int?) {
        navBarColor = newNavBarColor
        if (newNavBarColor != null) {
            if (disabled) {
                activity.window.navigationBarColor = newNavBarColor
            } else {
                contentFrame?.setBackgroundColor(newNavBarColor)
            }
        }
    }

    /**
     * A double-checked create under this object's lock. The frame starts hidden and is added last
     * to the decor view with default layout params. applyNavBarSide then gives it its size and
     * gravity.
     */
    private fun ensureContentFrame() {
        synchronized(this) {
            if (contentFrame == null) {
                contentFrame = FrameLayout(activity).also { frame ->
                    frame.visibility = View.GONE
                    val decor: ViewGroup = activity.window.decorView as ViewGroup
                    decor.addView(frame)
                }
            }
        }
    }

    /**
     * The weights sum to 1, so luma is in 0..255. Multiplying by alpha and dividing by 255² gives
     * 0..1, compared against 0.8. Opaque white gives 1.0 (true), opaque gray 192 gives about 0.75
     * (false), and white at alpha 128 gives about 0.50 (false). In INVISIBLE the result is true
     * unless backgroundColor equals 0xFFFFFF.
     */
    private fun isLightBackground(color: Int?): Boolean? {
        if (color == null) return null

        if (visibilityState != VISIBILITY_INVISIBLE) {
            // a bright enough color asks for a light navigation bar (dark icons)
            val redRatio = Color.red(color).toDouble() * 0.2126
            val greenRatio = Color.green(color).toDouble() * 0.7152
            val blueRatio = Color.blue(color).toDouble() * 0.0722
            val luma = redRatio + greenRatio + blueRatio

            val alpha = Color.alpha(color).toDouble()
            return ((luma * alpha) / (255.0f*255.0f)) > 0.8f
        } else
            return backgroundColor?.let { it != 0xFFFFFF } ?: true
    }

    /**
     * A new group first gets the current padding, which also initialises its lateinit groupPadding
     * before addContent or addListener read it.
     */
    private fun getContentGroup(groupIndex: Int): ContentGroup {
        var gr = contentGroups[groupIndex]
        if (gr == null) {
            gr = ContentGroup()
            gr.applyPadding(lastContentPadding, navBarSide)
            contentGroups[groupIndex] = gr
        }
        return gr
    }

    /**
     * Each channel of one is scaled by the same channel of two. Above 128 it is multiplied by
     * 1+0.05·(c−128); below 128 it is divided by 1+0.05·c; at 128 it is unchanged. Example: red
     * 100 with c=138 gives 150, and with c=20 gives 50. If any channel exceeds 255, all three are
     * scaled so the largest is 255. Alpha comes from two.
     */
    private fun blendColors(one: Int, two: Int): Int {
        val oneR: Float = Color.red(one).toFloat()
        val oneG: Float = Color.green(one).toFloat()
        val oneB: Float = Color.blue(one).toFloat()
        val alpha: Int = Color.alpha(two)
        val twoR: Int = Color.red(two)
        val twoG: Int = Color.green(two)
        val twoB: Int = Color.blue(two)

        var newR = oneR
        var newG = oneG
        var newB = oneB

        if (twoR > 128f) {
            newR *= 1 + 0.05f * (twoR - 128f)
        } else if (twoR < 128f) {
            newR /= 1 + 0.05f * twoR
        }

        if (twoG > 128f) {
            newG *= 1 + 0.05f * (twoG - 128f)
        } else if (twoG < 128f) {
            newG /= 1 + 0.05f * twoG
        }

        if (twoB > 128f) {
            newB *= 1 + 0.05f * (twoB - 128f)
        } else if (twoB < 128f) {
            newB /= 1 + 0.05f * twoB
        }

        val maxValue = Math.max(Math.max(newR, newG), newB)

        if (maxValue > 255) {
            newR = newR / maxValue * 255
            newG = newG / maxValue * 255
            newB = newB / maxValue * 255
        }

        return Color.argb(alpha, newR.toInt(), newG.toInt(), newB.toInt())
    }

    /**
     * Checked in the order bottom, right, left, so bottom wins: (0,0,96,144) gives BOTTOM with
     * size 144.
     */
    private fun updateSideFromRect(padding: Rect): Int {
        return when {
            padding.bottom != 0 -> {
                navBarSize = padding.bottom
                BOTTOM
            }
            padding.right != 0 -> {
                navBarSize = padding.right
                RIGHT
            }
            padding.left != 0 -> {
                navBarSize = padding.left
                LEFT
            }
            else -> {
                navBarSize = 0
                ILLEGAL_SIDE
            }
        }
    }

    /**
     * On API O and later this sets or clears SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR. Below O, a true
     * value instead shows the frame if it is hidden and repaints the bar blended 50% toward opaque
     * black, so opaque white becomes a mid gray. The stored flag is updated on every API level.
     */
    private fun applyLightIcons(lightIcons: Boolean?, navBarColor: Int?) {
        this.lightIcons = lightIcons
        lightIcons?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (it) {
                    activity.window.decorView.systemUiVisibility =
                            activity.window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                } else {
                    activity.window.decorView.systemUiVisibility =
                        activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
                }
            } else {
                if (!it) return@let
                if (visibilityState == VISIBILITY_INVISIBLE) {
                    contentFrame?.visibility = View.VISIBLE
                }
                navBarColor?.let {
                    setNavBarColor(ColorUtils.blendARGB(it, 0xFF000000.toInt(), 0.5f))
                }
            }
        }
    }
    /**
     * Does nothing below Lollipop, leaving contentGroups unassigned. Each call replaces the
     * groups, so earlier registrations are dropped. Content is registered only when the new state
     * is enabled.
     */
    fun setDisabled(
        disabled: Boolean = false,
        content: List<PaddedContent>? = null,
        groupIndex: Int = CONTENT_GROUP_UNKNOWN
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
        contentGroups = LinkedHashMap()
        content?.let {
            if (!disabled)
                addContents(it, groupIndex)
        }
        this.disabled = disabled
    }

    /**
     * Method adds multiple contents for specified group of them.
     */
    fun addContents(content: List<PaddedContent>, groupIndex: Int = CONTENT_GROUP_UNKNOWN) {
        // Entries are filtered with filterNotNull so null items from Java callers are skipped.
        // Duplicates are ignored by ContentGroup.addContent.
        if (disabled) return

        val group = getContentGroup(groupIndex)
        for (it in content.filterNotNull()) {
            group.addContent(it)
        }
    }

    /**
     * Method adds one view that will change padding (or margin) on navBar showing.
     */
    @JvmOverloads
    fun addView(
            view: View?,
            bottomPadding: Boolean = true,
            rightPadding: Boolean = true,
            leftPadding: Boolean = true,
            marginOffset: Boolean = false,
            groupIndex: Int = CONTENT_GROUP_UNKNOWN
    ) {
        if (disabled) return
        // A null view yields no content, and nothing is registered.
        Factory.createContent(
                view, bottomPadding, rightPadding, leftPadding, marginOffset
        )?.let {
            getContentGroup(groupIndex).addContent(it)
        }
    }

    /**
     * Method adds some listener which trigger on padding changed.
     */
    @JvmOverloads
    fun addListener(listener: PaddingListener,
                    groupIndex: Int = CONTENT_GROUP_UNKNOWN,
                    ignoreDisabled: Boolean = true
    ) {
        // With ignoreDisabled set to false, a listener is registered even in disabled mode. Either
        // way it receives the group's current padding at once.
        if (ignoreDisabled && disabled) return

        val gr = getContentGroup(groupIndex)
        gr.addListener(listener)
    }

    /**
     * Only acts during a blend. Equal endpoints, both null included, return early. Fraction 0
     * gives the previous color and 1 the target. Below O the light-icon case is handled in advance
     * by the darkened target in updateColorsAnimated.
     */
    fun setBlendFraction(blendFraction: Float) {
        if (visibilityState == VISIBILITY_BLEND) {
            if (previousNavBarColor == targetNavBarColor) return

            val newNavBarColor = blendColorFor(blendFraction)
            setNavBarColor(newNavBarColor)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                with(isLightBackground(newNavBarColor)) {
                    if (this != lightIcons) {
                        applyLightIcons(this, newNavBarColor)
                    }
                }
            }
        }
    }

    /**
     * In other states the new tint is used at the next color recalculation.
     */
    fun setTintColor(tintColor: Int) {
        this.tintColor = tintColor
        if (visibilityState == VISIBILITY_VISIBLE_WITH_ALPHA) {
            setNavBarColor(blendColorFor())
        }
    }

    @JvmOverloads
    fun updateColors(
            attrId: Int,
            colorArrayId: Int? = null
    ) {
        // Also runs setContentColor in BLEND, since that is where classifyContentColor moves the
        // state back to a non-blend value.
        loadColors(attrId, colorArrayId)
        with(getSideColor()) {
            if (this != backgroundColor || visibilityState == VISIBILITY_BLEND) {
                setContentColor(this)
            }
        }
    }

    @JvmOverloads
    fun updateColorsAnimated(
            attrId: Int,
            animate: Boolean = true,
            colorArrayId: Int? = null
    ) {
        // Ignored while a blend is in progress. The state set in this method leaves BLEND only
        // through setContentColor, via updateColors or applyNavBarSide.
        if (visibilityState == VISIBILITY_BLEND) {
            return
        }
        loadColors(attrId, colorArrayId)
        if (navBarSide == ILLEGAL_SIDE) return
        // The start point is whatever is painted now.
        previousNavBarColor = navBarColor
        val color = getSideColor()
        if (color != backgroundColor) {
            backgroundColor = color
            // Written directly, without setVisibilityState, so the frame is not touched before the
            // state becomes BLEND below.
            visibilityState = classifyContentColor()
        }
        targetNavBarColor = blendColorFor()

        // With animate set to false, the target is still set and BLEND is still entered, but the
        // icons are not changed and the target is not darkened.
        if (animate) {
            val lightIcons = isLightBackground(targetNavBarColor)
            if (lightIcons != this.lightIcons) {
                applyLightIcons(lightIcons, targetNavBarColor)
            }
            // Below O, a light target is darkened halfway to black.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    && lightIcons == true) {
                targetNavBarColor = targetNavBarColor?.let {
                    ColorUtils.blendARGB(it, 0xFF000000.toInt(), 0.5f)
                }
            }
        }

        setVisibilityState(VISIBILITY_BLEND)
    }

    /**
     * Holds the views and listeners that share one padding. The bar-side width is multiplied by
     * that side's scale, and the part cut off is added to the opposite edge. For a scale of 0.5,
     * right 120 becomes right 60 and left +60. At the initial scale of 1f nothing moves.
     */
    class ContentGroup {
        private val contents = mutableListOf<PaddedContent>()
        private val listeners = mutableListOf<PaddingListener>()
        private val scales = FloatArray(4) {1f}
        private lateinit var groupPadding: Rect
        fun applyPadding(padding: Rect, overrideSide: Int) {
            // The input is copied so the caller's rect is not mutated. groupPadding is the same
            // object as newPadding, so it holds the adjusted values that are given to later
            // contents and listeners.
            val newPadding = Rect(padding).also {
                groupPadding = it
            }
            when (overrideSide) {
                RIGHT -> {
                    val rightWidth = (padding.right * scales[RIGHT]).toInt()
                    newPadding.right = rightWidth
                    newPadding.left += padding.right - rightWidth
                }
                LEFT -> {
                    val leftWidth = (padding.left * scales[LEFT]).toInt()
                    newPadding.left = leftWidth
                    newPadding.right += padding.left - leftWidth
                }
                BOTTOM -> {
                    val bottomWidth = (padding.bottom * scales[BOTTOM]).toInt()
                    newPadding.bottom = bottomWidth
                    newPadding.top += padding.bottom - bottomWidth
                }
            }
            contents.forEach {
                it.applyPadding(newPadding)
            }
            listeners.forEach {
                it.onPaddingChanged(newPadding)
            }
        }

        fun addContent(content: PaddedContent) {
            // PaddedContent equality covers the view and its four flags, so re-adding the same
            // view with the same flags is a no-op.
            if (!contents.contains(content)) {
                contents.add(content)
                content.applyPadding(groupPadding)
            }
        }

        fun addListener(listener: PaddingListener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener)
                listener.onPaddingChanged(groupPadding)
            }
        }
    }

    companion object Factory {
        // navigation bar sides
        private const val BOTTOM = 0
        /**
         * The side values also index the four-entry scales array in ContentGroup.
         */
        private const val RIGHT = 1
        private const val LEFT = 2
        private const val ILLEGAL_SIDE = 3

        // visibility states of the navigation bar background
        private const val VISIBILITY_DEFAULT = -1
        private const val VISIBILITY_VISIBLE = 1
        private const val VISIBILITY_INVISIBLE = 2
        private const val VISIBILITY_VISIBLE_WITH_ALPHA = 3
        private const val VISIBILITY_BLEND = 4

        private const val CONTENT_GROUP_UNKNOWN = 0

        fun createContent(view: View?, pbottom: Boolean = true, pright: Boolean = true, pleft: Boolean = true, margin: Boolean = false): PaddedContent? {
            return view?.let {
                PaddedContent(it, pbottom, pright, pleft, margin)
            }
        }

        /**
         * True for any portrait orientation or for a smallest width of at least 600dp. createFor
         * enables the controller only in these cases.
         */
        fun isTablet(context: Context): Boolean =
                with (context.resources) {
                    configuration.orientation == Configuration.ORIENTATION_PORTRAIT ||
                            configuration.smallestScreenWidthDp >= 600
                }

        /**
         * The framework bool resource decides unless the emulator property gives an answer.
         * Without the resource, a bar is assumed when there is no permanent menu key.
         */
        fun hasNavigationBar(context: Context): Boolean {
            val resourceId = context.resources.getIdentifier("config_showNavigationBar", "bool", "android")
            return if (resourceId != 0) {
                readEmulatorKeyProperty() ?: context.resources.getBoolean(resourceId)
            } else {
                !ViewConfiguration.get(context).hasPermanentMenuKey()
            }
        }

        @SuppressLint("PrivateApi")
        private fun readEmulatorKeyProperty(): Boolean? {
            try {
                val clazz = Class.forName("android.os.SystemProperties")
                val method = clazz.getMethod("get", String::class.java)
                method.isAccessible = true
                val invoke = method.invoke(null, "qemu.hw.mainkeys") as String
                return if ("1" == invoke) {
                    false
                } else if ("0" == invoke) {
                    true
                } else null
            } catch (ignored: java.lang.Exception) {
            }
            return null
        }

        @JvmOverloads
        fun createFor(
                activity: Activity,
                colorLineId: Int? = null,
                contentList: List<PaddedContent>? = null,
                tabletHidden: Boolean = false
        ): SystemBarController? {
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
                    !hasNavigationBar(activity)) {
                null
            } else {
                SystemBarController(activity, colorArrayId = colorLineId)
                        .also {
                            val disabled = !isTablet(activity)
                            it.setDisabled(disabled, contentList)
                            if (!it.installInsetsListener() || tabletHidden && disabled) {
                                return null
                            }
                        }
            }
        }

        @JvmOverloads
        fun applyStatusBarPadding(
                activity: Activity,
                navBarController: SystemBarController? = null,
                viewId: Int = R.id.statusBar,
                reserve: Boolean = false
        ) {
            val statusBar: View? = activity.findViewById(viewId)
            if (statusBar != null) {
                if (reserve || navBarController != null) {
                    ViewUtils.setViewHeight(statusBar, AbsMainActivity.getStatusBarHeight(activity.resources))
                } else {
                    statusBar.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Receives the group's adjusted padding on registration and on every change.
     */
    interface PaddingListener {
        fun onPaddingChanged(padding: Rect)
    }

    /**
     * The padding or margins found at construction are the base, and applyPadding adds the bar
     * padding on top. Repeated calls therefore do not add up. Margin mode needs
     * MarginLayoutParams; the cast throws otherwise.
     */
    class PaddedContent(
            private val view: View,
            private val isBottomPadding: Boolean,
            private val isRightPadding: Boolean,
            private val isLeftPadding: Boolean,
            private val isMarginOffset: Boolean
    ) {
        private val padding = Rect()

        init {
            if (isMarginOffset) {
                with (view.layoutParams as ViewGroup.MarginLayoutParams) {
                    padding.left = leftMargin
                    padding.top = topMargin
                    padding.right = rightMargin
                    padding.bottom = bottomMargin
                }
            } else {
                padding.left = view.paddingLeft
                padding.top = view.paddingTop
                padding.right = view.paddingRight
                padding.bottom = view.paddingBottom
            }
        }

        fun applyPadding(newPadding: Rect) {
            // Top is never shifted: a view keeps its base top in padding mode, and its top margin
            // is untouched in margin mode.
            val l = padding.left + if (isLeftPadding) newPadding.left else 0
            val r = padding.right + if (isRightPadding) newPadding.right else 0
            val b = padding.bottom + if (isBottomPadding) newPadding.bottom else 0

            if (isMarginOffset) {
                val lpms = view.layoutParams as ViewGroup.MarginLayoutParams
                lpms.leftMargin = l
                lpms.rightMargin = r
                lpms.bottomMargin = b
                // Assigning the params back makes the view pick up the changed margins.
                view.layoutParams = lpms
            } else {
                view.setPadding(l, padding.top, r, b)
            }
        }

        /**
         * The base padding is not compared, so two wrappers of one view with the same flags are
         * equal even if captured at different times.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PaddedContent) return false

            if (view != other.view) return false
            if (isBottomPadding != other.isBottomPadding) return false
            if (isRightPadding != other.isRightPadding) return false
            if (isLeftPadding != other.isLeftPadding) return false
            if (isMarginOffset != other.isMarginOffset) return false

            return true
        }

        override fun hashCode(): Int {
            var result = view.hashCode()
            result = 31 * result + (if (isBottomPadding) 1 else 0)
            result = 31 * result + (if (isRightPadding) 1 else 0)
            result = 31 * result + (if (isLeftPadding) 1 else 0)
            result = 31 * result + (if (isMarginOffset) 1 else 0)
            return result
        }

        override fun toString(): String = "Content(view=$view, isBottomPadding=$isBottomPadding, isRightPadding=$isRightPadding," +
                " isLeftPadding=$isLeftPadding, isMarginOffset=$isMarginOffset)"
    }
}
