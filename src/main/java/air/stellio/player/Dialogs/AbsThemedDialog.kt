/*
 * Provides a base for dialogs that inflate a subclass-chosen layout with no window title and tint
 * their title with the current accent colour when the theme asks for it. createContent is the
 * inflation entry point, and createPullToRefreshAttacher feeds theme values into the shared
 * createAttacher, which builds a pull-to-refresh attacher with a dialog header.
 */
package air.stellio.player.Dialogs

import air.stellio.player.AbsMainActivity
import air.stellio.player.Activities.ThemedActivity
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.TextView

import uk.co.senab.actionbarpulltorefresh.library.DialogHeaderTransformer
import uk.co.senab.actionbarpulltorefresh.library.Options
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener

abstract class AbsThemedDialog : BaseDialog() {
    /**
     * Both accessors cast the host activity and throw if it is of another type.
     */
    val absMainActivity: AbsMainActivity
        get() = activity as AbsMainActivity

    /**
     * Stays false until createContent has read the theme attribute.
     */
    protected var isTitleColored = false
        private set

    val mainActivity: MainActivity
        get() = activity as MainActivity


    abstract val layoutResId: Int

    /**
     * Passes isMainLayout as true, so any pullToRefresh layout in the view is linked to the
     * attacher.
     */
    protected fun createPullToRefreshAttacher(view: View,
                                              listener: OnRefreshListener?): PullToRefreshAttacher {
        val headerTransformer = DialogHeaderTransformer()
        return createAttacher(view, listener, headerTransformer,
                ResourcesHelper.getBooleanFromAttr(R.attr.pull_to_refresh_dialog_colored, activity!!), activity!!, true)
    }

    override fun createContent(inflater: LayoutInflater,
                               container: ViewGroup?,
                               savedInstanceState: Bundle?): View? {
        // Android requires window features to be requested before content is added, so this comes
        // before inflation.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        try {
            val rootView = inflater.inflate(layoutResId, container, false)
            isTitleColored = ResourcesHelper.getBooleanFromAttr(R.attr.dialog_title_colored, activity!!)
            if (isTitleColored) {
                val textTitle = rootView.findViewById<TextView>(R.id.textTitle)
                textTitle?.setTextColor(AbsMainActivity.currentColor)
            }
            return rootView
        } catch (ex: Throwable) {
            // A ThemedActivity host handles the theme error and null is returned; any other host
            // gets the error rethrown wrapped in a RuntimeException.
            if (activity is ThemedActivity) {
                (activity as ThemedActivity)
                        .handleThemeLoadError(ex)
            } else {
                throw RuntimeException(ex)
            }
            return null
        }

    }

    companion object {

        fun createAttacher(view: View, listener: OnRefreshListener?,
                           headerTransformer: DialogHeaderTransformer,
                           pullToRefreshDialogColored: Boolean, activity: Activity, isMainLayout: Boolean): PullToRefreshAttacher {
            val builder = Options.Builder()
            builder.headerTransformer(headerTransformer)
            builder.headerLayout(R.layout.dialog_header)

            val options = builder.build()

            // The header is placed in the ptr_container frame of the given view.
            val attacher = PullToRefreshAttacher(activity, options,
                    view.findViewById<FrameLayout>(R.id.ptr_container))
            attacher.setOnRefreshListener(listener)

            // A missing pullToRefresh layout is skipped silently; when one is present, all of its
            // children become pullable.
            if (isMainLayout) {
                val pullToRefreshLayout = view.findViewById<View>(R.id.pullToRefresh) as PullToRefreshLayout?
                if (pullToRefreshLayout != null) {
                    pullToRefreshLayout.pullToRefreshAttacher = attacher
                    pullToRefreshLayout.addAllChildrenAsPullable()
                }
            }

            // The progress bar takes either the current accent colour or the colour from the theme
            // attribute.
            if (pullToRefreshDialogColored) {
                headerTransformer.setProgressBarColor(AbsMainActivity.currentColor)
            } else {
                headerTransformer.setProgressBarColor(ResourcesHelper.getColorValueFromAttr(R.attr.pull_to_refresh_dialog_color, activity))
            }

            return attacher
        }
    }
}
