/*
 * Dialog fragment base that sizes its window, frames subclass content with a shadow or a lighten
 * overlay, and forwards volume keys to the main activity. onCreateView resolves the shadow radius,
 * then either replaces the system dim with a DimOverlay and turns elevation off, or, while
 * elevation is supported, wraps createContent's view in a padded FrameLayout with a rounded
 * background and elevation. A non-zero padding adds another transparent wrapper. onStart later
 * fits fixedWidth and fixedHeight to the display and adds room for the shadow. Showing goes
 * through the companion show, and onDestroy removes any overlay.
 */
package air.stellio.player.Dialogs

import air.stellio.player.AbsMainActivity
import air.stellio.player.App
import air.stellio.player.Helpers.Analytics.AnalyticManager
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.DimOverlay
import air.stellio.player.R
import air.stellio.player.Utils.applyCornerRadius
import air.stellio.player.Utils.ResourcesHelper

import android.annotation.TargetApi
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

abstract class BaseDialog : DialogFragment() {
    private var shadowRadius: Int = 0
    private var lightenLayer: DimOverlay? = null
    /**
     * Cleared when a lighten layer replaces the system dim. It decides both the shadow frame and
     * the extra size added in onStart().
     */
    private var elevationSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    // Forwards volume key presses to the main activity while the dialog has focus
    protected val keyListener: DialogInterface.OnKeyListener = object : DialogInterface.OnKeyListener {

        override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
            // Outside AbsMainActivity no key is consumed, so the dialog handles them normally.
            if (activity !is AbsMainActivity) {
                return false
            }

            // Only the ACTION_DOWN of a volume key is consumed; the matching ACTION_UP and all
            // other keys return false.
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                            || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                    && event.action == KeyEvent.ACTION_DOWN) {
                activity!!.onKeyDown(keyCode, event)
                return true
            }
            return false
        }
    }

    /**
     * When non-zero, onCreateView wraps the content in a frame with this many dp of bottom
     * padding.
     */
    open val padding: Int
        get() = 0

    /**
     * The shadow size in dp; 0 takes the theme's dialog_shadow_radius.
     */
    protected open val elevation: Int
        get() = 0

    /**
     * A value of zero or below leaves the window width as the system sets it in onStart.
     */
    protected open val fixedWidth: Int
        get() = -1

    protected open val fixedHeight: Int
        get() = -1

    /**
     * Used only when fixedWidth reaches or exceeds the display width, as a share of that width.
     */
    protected open val widthRatio: Float
        get() = .9f

    protected open val heightRatio: Float
        get() = if (ResourcesHelper.isLandscape) .9f else .8f

    /**
     * True when the fragment is detached or has no view, so callers can skip UI work.
     */
    val isInvalid: Boolean
        get() = !isAdded || activity == null || view == null

    override fun show(fragmentManager: FragmentManager, tag: String?) {
        showDialog(fragmentManager, tag)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The listener is attached here, after the dialog exists, so volume forwarding starts once
        // the activity is created.
        if (dialog != null) dialog!!
                .setOnKeyListener(keyListener)
    }

    /**
     * Looks up the tag among fragments the manager already holds; only when none is found is this
     * dialog shown.
     */
    fun showIfAbsent(fragmentManager: FragmentManager, tag: String) {
        val dialogFragment = fragmentManager.findFragmentByTag(tag)
        if (dialogFragment == null) {
            showDialog(fragmentManager, tag)
        }
    }

    fun getQuantityText(id: Int, quantity: Int): String {
        // The quantity both selects the plural form and fills the first format argument, so
        // quantity 3 yields the plural text with 3 inserted.
        return resources.getQuantityString(id, quantity, quantity)
    }

    override fun onDestroy() {
        super.onDestroy()

        // lightenLayer is set only in onCreateView under AbsMainActivity, which is why the
        // activity is cast back here.
        if (lightenLayer != null) {
            val activity = activity as AbsMainActivity
            activity.hideLightenLayer(lightenLayer!!)
        }
    }

    override fun onStart() {
        super.onStart()
        // Example: display 1080 px wide, fixedWidth 1200, shadowRadius 24. Since 1200 >= 1080 the
        // width becomes 1080 * 0.9 = 972, plus 48 for the shadow frame, giving 1020; fixedWidth
        // 600 gives 648.
        if (fixedWidth > 0 || fixedHeight > 0) {
            val window = dialog!!.window
            val lp = window!!.attributes
            val size = Point()
            val d = activity!!.windowManager.defaultDisplay
            d.getSize(size)

            if (fixedWidth > 0) {
                if (fixedWidth >= size.x) {
                    lp.width = (size.x * widthRatio).toInt()
                } else {
                    lp.width = fixedWidth
                }
                if (elevationSupported) {
                    lp.width += shadowRadius * 2
                }
            }
            if (fixedHeight > 0) {
                if (fixedHeight >= size.y) {
                    lp.height = (size.y * heightRatio).toInt()
                } else {
                    lp.height = fixedHeight
                }
                if (elevationSupported) {
                    lp.height += shadowRadius * 2
                }
            }
            window.attributes = lp
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Elevation 0 takes the theme's radius, already in pixels; any other value is treated as
        // dp and converted with dpToPx.
        shadowRadius = elevation
        if (shadowRadius == 0) {
            shadowRadius = ResourcesHelper.getDimensionPixelSizeFromAttr(R.attr.dialog_shadow_radius, context!!)
        } else {
            shadowRadius = ResourcesHelper.dpToPx(shadowRadius)
        }
        if (activity is AbsMainActivity) {
            val mainActivity = activity as AbsMainActivity
            if (mainActivity.lightenEnabled) {
                // The system dim is replaced by an overlay that is removed in onDestroy(). Elevation is
                // turned off, so no shadow frame is built.
                dialog!!.window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                // The overlay holds this dialog's window and is handed to the activity, which
                // shows it now and hides it in onDestroy.
                lightenLayer = DimOverlay(dialog!!.window!!, R.drawable.lighten_layer_dialog)
                mainActivity.showLightenLayer(lightenLayer!!)
                elevationSupported = false

            }
        }

        // With elevation, the FrameLayout is returned even when createContent gives null; without
        // it, createContent's result is returned as is.
        val content: View?
        if (elevationSupported) {
            val rootDialogLayout = FrameLayout(activity!!)
            content = rootDialogLayout
            val userContent = createContent(inflater, rootDialogLayout, savedInstanceState)
            userContent?.let {
                applyRootStyle(shadowRadius, it, rootDialogLayout)
            }
        } else {
            content = createContent(inflater, container, savedInstanceState)
        }
        return if (padding != 0 && content != null) {
            wrapWithPadding(content, padding)
        } else {
            content
        }
    }

    /**
     * Subclasses override this to supply the dialog's view; the default null leaves only an empty
     * frame or no view.
     */
    protected open fun createContent(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return null
    }

    fun showDialog(fragmentManager: FragmentManager, tag: String?) {
        BaseDialog.show(fragmentManager, tag, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sent only on first creation, not on state restore; the simple name is the text after the
        // last dot, so "a.b.FooDialog" gives "FooDialog".
        if (savedInstanceState == null) {
            val name = javaClass.name
            val className = name.substring(name.lastIndexOf('.') + 1)
            App.analyticManager.sendEvent(AnalyticManager.dialogView, false
            ) { putString("name", className) }
        }
    }

    fun interface Callback {
        fun run2()
    }

    /**
     * Only the bottom is padded, and clipToPadding false lets content draw into that space; the
     * window and the frame share one transparent drawable, so only the content's own background
     * shows.
     */
    private fun wrapWithPadding(view: View, padding: Int): ViewGroup {
        val parent = FrameLayout(activity!!)
        parent.clipToPadding = false
        parent.setPadding(0, 0, 0, ResourcesHelper.dpToPx(padding))
        val dialogBackground = ColorDrawable(Color.TRANSPARENT)
        parent.background = dialogBackground
        this.dialog!!.window!!.setBackgroundDrawable(dialogBackground)
        parent.addView(view)
        return parent

    }

    /**
     * onCreateView calls this only while elevationSupported holds, which starts true only on
     * Lollipop or later and is never set back to true.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected fun applyRootStyle(radius: Int, wasRoot: View, newRoot: FrameLayout) {
        // A content view without a background gets the theme dialog's windowBackground with its
        // corners rounded by dialog_background_corner_radius.
        if (wasRoot.background == null) {
            val dialogBackgroundResId = ResourcesHelper.resolveAttrResourceId(
                    android.R.attr.dialogTheme,
                    activity!!
            )
            val style = activity!!.obtainStyledAttributes(
                    dialogBackgroundResId,
                    intArrayOf(android.R.attr.windowBackground)
            )
            var dialogBackground = style.getDrawable(0)
            style.recycle()
            val cornerRadius = ResourcesHelper.getDimensionPixelSizeFromAttr(R.attr.dialog_background_corner_radius, context!!)
            dialogBackground = applyCornerRadius(dialogBackground, cornerRadius, resources)
            wasRoot.setBackgroundDrawable(dialogBackground)
        }

        // Layout params of any type other than FrameLayout's are left as they are, without
        // centring.
        if (wasRoot.layoutParams == null) {
            wasRoot.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                gravity = Gravity.CENTER
            }
        } else if (wasRoot.layoutParams is FrameLayout.LayoutParams) {
            val params = wasRoot.layoutParams as FrameLayout.LayoutParams
            params.gravity = Gravity.CENTER
        }
        // The transparent window lets the elevation shadow show in the frame's padding, which is
        // radius pixels on every side.
        val dialogBackground = ColorDrawable(Color.TRANSPARENT)
        dialog!!.window!!.setBackgroundDrawable(dialogBackground)
        wasRoot.elevation = radius.toFloat()
        newRoot.addView(wasRoot)
        newRoot.setPadding(radius, radius, radius, radius)
        newRoot.clipToPadding = false
    }

    companion object {

        fun show(fragmentManager: FragmentManager, tag: String?, dialog: DialogFragment) {
            // Sets DialogFragment's shown-by-me flag, as its own show method would
            try {
                // If the field cannot be found or set, the error is logged and rethrown, so no
                // transaction is started.
                val f = DialogFragment::class.java.getDeclaredField("mShownByMe")
                f.isAccessible = true
                f.setBoolean(dialog, true)
            } catch (e: NoSuchFieldException) {
                AppLogger.logException(e)
                throw IllegalStateException(e)
            } catch (e: IllegalAccessException) {
                AppLogger.logException(e)
                throw IllegalStateException(e)

            }

            // The dialog is added without a container, so it appears only in its own window, and
            // commit runs the transaction asynchronously.
            val ft = fragmentManager.beginTransaction()
            ft.add(dialog, tag)
            ft.commit()
        }

    }
}
