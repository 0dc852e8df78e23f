/*
 * Central access to screen metrics, theme attributes and resources, mostly through the application
 * instance. Each attribute lookup first turns a theme attribute into a resource id with
 * resolveAttrResourceId and then reads that resource. A zero id means unresolved, and the lookup
 * then returns 0, null or a default instead of reading anything. The dp conversions use a density
 * cached when the object is first used, and initDensity rereads it.
 */
package air.stellio.player.Utils

import air.stellio.player.Activities.ThemedActivity
import air.stellio.player.App
import air.stellio.player.Helpers.StatusBarHelper
import air.stellio.player.R
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.TypedArray
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.WindowManager

object ResourcesHelper {
    /**
     * Height and width follow the current orientation, so taking the larger one keeps the value
     * the same across rotation; screenShortSide does the same with the smaller one.
     */
    val screenLongSide: Int
        get() {
            val displayMetrics = App.instance.resources.displayMetrics
            return Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels)
        }

    val screenShortSide: Int
        get() {
            val displayMetrics = App.instance.resources.displayMetrics
            val y = displayMetrics.heightPixels
            val x = displayMetrics.widthPixels
            return if (y <= x) {
                y
            } else x
        }

    val isLandscape: Boolean
        get() = App.instance.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    val isLarge: Boolean
        get() = App.instance.resources.getBoolean(R.bool.isLarge)

    val isTablet: Boolean
        get() = App.instance.resources.getBoolean(R.bool.isTablet)

    /** Blur is an effect, so power saving with effects off turns it off. */
    fun isBlurEnabled(): Boolean =
        !(App.pref.getBoolean("powersaving", false) && App.pref.getBoolean("powereffects", true))

    /** Devices the system marks as low on memory skip costly image work. */
    fun isLowPerformance(): Boolean =
        (App.instance.getSystemService(android.content.Context.ACTIVITY_SERVICE) as android.app.ActivityManager).isLowRamDevice

    val isXLarge: Boolean
        get() = App.instance.resources.getBoolean(R.bool.isXLarge)
    /**
     * Holds the cached display density, set by init on first use and reread by initDensity. The
     * conversions below read only this copy.
     */
    private var density: Float = 0.toFloat()

    init {
        initDensity()
    }

    fun initDensity() {
        density = App.instance.resources.displayMetrics.density
    }

    fun getDimensionFromAttr(attr: Int, c: Context): Float {
        val resId = resolveAttrResourceId(attr, c)
        return if (resId == 0) 0f else c.resources.getDimension(resId)
    }

    /**
     * A float the theme gives, directly or through a float resource; 0 when it has none.
     */
    fun getFloatFromAttr(attr: Int, c: Context): Float {
        val value = TypedValue()
        return if (c.theme.resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_FLOAT) value.float else 0f
    }

    /**
     * getFraction with a base and parent base of 1 returns the plain ratio, so both 50% and 50%p
     * give 0.5.
     */
    fun getFractionFromAttr(attr: Int, c: Context): Float {
        val resId = resolveAttrResourceId(attr, c)
        return if (resId == 0) 0f else c.resources.getFraction(resId, 1, 1)
    }

    /**
     * resolveAttribute with resolveRefs true follows references. resourceId stays 0 when the
     * attribute is missing or holds an inline value, and callers treat 0 as unresolved. Any
     * Throwable is handed to the context cast to ThemedActivity, so a context of another type
     * makes the cast throw ClassCastException out of this method.
     */
    fun resolveAttrResourceId(attr: Int, c: Context): Int =
            try {
                val value = TypedValue()
                val theme = c.theme
                theme.resolveAttribute(attr, value, true)
                value.resourceId
            } catch (e: Throwable) {
                (c as ThemedActivity).handleThemeLoadError(e)
                0
            }

    /**
     * Unlike the plain getters, this lookup catches any exception, including one that escapes
     * resolveAttrResourceId, and returns null; the color, drawable and boolean lookups do the same
     * with null or a default.
     */
    fun getResourceIdArrayFromAttr(attr: Int, c: Context): IntArray? {
        try {
            val resId = resolveAttrResourceId(attr, c)
            if (resId != 0) {
                return getResourceIdArray(resId, c)
            }
        } catch (ignored: Exception) {
        }

        return null
    }

    /**
     * Entries that are not resource references become 0. Every id is copied out before the typed
     * array is recycled.
     */
    fun getResourceIdArray(resId: Int, c: Context): IntArray {
        val ta = c.resources.obtainTypedArray(resId)
        val result = IntArray(ta.length())
        for (i in result.indices) {
            result[i] = ta.getResourceId(i, 0)
        }
        ta.recycle()
        return result
    }

    fun getIntArrayFromAttr(attr: Int, c: Context): IntArray? {
        try {
            val resId = resolveAttrResourceId(attr, c)
            if (resId != 0) {
                return c.resources.getIntArray(resId)
            }
        } catch (ignored: Exception) {
        }

        return null
    }

    /**
     * Returns 0 when unresolved, which looks the same as a stored 0.
     */
    fun getIntegerFromAttr(attr: Int, c: Context): Int {
        val resId = resolveAttrResourceId(attr, c)
        return if (resId == 0) 0 else c.resources.getInteger(resId)
    }

    fun getColorFromAttr(attr: Int, c: Context): Int? {
        try {
            val resId = resolveAttrResourceId(attr, c)
            if (resId != 0) {
                return c.resources.getColor(resId)
            }
        } catch (ignored: Exception) {
        }

        return null
    }

    fun getColorStateListFromAttr(attr: Int, c: Context): ColorStateList? {
        val resId = resolveAttrResourceId(attr, c)
        return if (resId == 0) null else c.resources.getColorStateList(resId)
    }

    fun getDimensionPixelSizeFromAttr(attr: Int, c: Context): Int {
        val resId = resolveAttrResourceId(attr, c)
        return if (resId == 0) 0 else c.resources.getDimensionPixelSize(resId)
    }

    fun getDrawableFromAttr(attr: Int, c: Context): Drawable? {
        try {
            val resId = resolveAttrResourceId(attr, c)
            if (resId != 0) {
                return getDrawableById(resId, c)
            }
        } catch (ignored: Exception) {
        }

        return null
    }

    /**
     * From Lollipop on, the context's getDrawable is used, which applies its theme. Older releases
     * use the resources call, which takes no theme.
     */
    @SuppressLint("NewApi")
    fun getDrawableById(resId: Int, context: Context): Drawable? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.getDrawable(resId)
        } else context.resources.getDrawable(resId)

    }

    /**
     * The result is truncated toward zero, so 3 dp at density 1.5 gives 4 (from 4.5). Likewise
     * pxToDp turns 10 px into 6.
     */
    fun dpToPx(dpValue: Int): Int {
        return (dpValue * density).toInt()
    }

    fun pxToDp(pxValue: Int): Int {
        return (pxValue / density).toInt()
    }

    fun dpToPxFloat(dpValue: Float): Float {
        return dpValue * density
    }

    /**
     * Works like getColorFromAttr but returns 0, which is transparent black, when nothing
     * resolves.
     */
    fun getColorValueFromAttr(attr: Int, c: Context): Int {
        try {
            val resId = resolveAttrResourceId(attr, c)
            if (resId != 0) {
                return c.resources.getColor(resId)
            }
        } catch (ignored: Exception) {
        }

        return 0
    }

    fun getString(resId: Int): String {
        return App.instance.resources.getString(resId)
    }

    @JvmOverloads
    fun getBooleanFromAttr(attr: Int, c: Context, defaultValue: Boolean = false): Boolean {
        try {
            val resId = resolveAttrResourceId(attr, c)
            if (resId != 0) {
                return c.resources.getBoolean(resId)
            }
        } catch (ignored: Exception) {
        }

        return defaultValue
    }

    /**
     * The quantity both selects the plural form and serves as the only format argument.
     */
    fun getQuantityString(resId: Int, quantity: Int): String {
        return App.instance.resources.getQuantityString(resId, quantity, quantity)
    }

    /**
     * Looks up the dimension by name in the system android package. A missing name gives id 0 and
     * a result of 0.
     */
    fun getDimenPixelSizeByName(name: String): Int {
        val resources = App.instance.resources
        val resId = resources.getIdentifier(name, "dimen", "android")
        return if (resId > 0) resources.getDimensionPixelSize(resId) else 0
    }

    /**
     * System sizes of zero or less also fall back to the dp default.
     */
    fun getDimenPixelSizeOrDp(name: String, defaultDp: Int): Int {
        val pixels = getDimenPixelSizeByName(name)
        return if (pixels <= 0) dpToPx(defaultDp) else pixels
    }

    fun getWindowHeight(windowManager: WindowManager) = getWindowSize(windowManager).y

    fun getWindowWidth(windowManager: WindowManager) = getWindowSize(windowManager).x

    /**
     * Fills a new Point each time, so the height and width helpers each query the display again.
     */
    fun getWindowSize(windowManager: WindowManager): Point {
        val defaultDisplay = windowManager.defaultDisplay
        val point = Point()
        defaultDisplay.getSize(point)
        return point
    }

    /**
     * Only a ColorDrawable is converted, keeping its color; any other drawable is returned
     * unchanged.
     */
    fun colorDrawableToGradient(drawable: Drawable): Drawable {
        if (drawable is ColorDrawable) {
            val backgroundColor = drawable.color
            return GradientDrawable().apply { setColor(backgroundColor) }
        }
        return drawable
    }

    @Suppress("DEPRECATION")
    fun setStatusBarTheme(darkTheme: Boolean, activity: Activity) {
        StatusBarHelper.setDarkStatusBar(activity.window, darkTheme)
    }

    /**
     * resId is resolved as a theme attribute first, and the style it points to is then read for
     * styleAttrs. The caller owns the returned TypedArray and must recycle it.
     */
    fun obtainStyledAttributes(context: Context, resId: Int, styleAttrs: IntArray): TypedArray {
        val value = TypedValue()
        context.theme.resolveAttribute(resId, value, true)

        return context.obtainStyledAttributes(value.resourceId, styleAttrs)
    }
}
