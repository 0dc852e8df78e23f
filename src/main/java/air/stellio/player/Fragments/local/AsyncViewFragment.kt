/*
 * Places subclass content in a vertical `LinearLayout` root. On a fresh start, `layoutId` is
 * inflated asynchronously and `initView` runs when inflation finishes; on restore, the base
 * `onCreateView` inflates it synchronously. `contentView` stays null until then, and the fragment
 * counts as stale meanwhile.
 */
package air.stellio.player.Fragments.local

import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.Helpers.AppLogger

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.asynclayoutinflater.view.AsyncLayoutInflater

abstract class AsyncViewFragment : BaseFragment() {
    private var firstLaunch = true

    lateinit var root: LinearLayout
    var contentView: View? = null

    override val isStale: Boolean
        get() = super.isStale || contentView == null

    open fun addContentView() {
        // With height 0 and weight 1 at index 0, the content sits first and takes the space that
        // other children leave.
        root.addView(contentView, 0, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f))
    }

    open fun onVisibilityChanged(isVisibleToUser: Boolean) {}

    /**
     * Reports true only on the first resume when content is ready, and false on later resumes. If
     * inflation finishes after the first resume, the inflation callback reports true instead.
     */
    override fun onResume() {
        super.onResume()

        if (contentView != null) {
            onVisibilityChanged(firstLaunch)
        }
        firstLaunch = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        contentView = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT)
        }

        if (savedInstanceState == null) {
            createViewSafely {
                val time = System.currentTimeMillis()
                AsyncLayoutInflater(context!!).inflate(layoutId, root, AsyncLayoutInflater.OnInflateFinishedListener { view, _, _ ->
                    AppLogger.logDebug("time: async inflating of ${this::class.java.simpleName} took = ${System.currentTimeMillis() - time}")

                    contentView = view

                    // `contentView` is already set here, so only the base staleness can stop this,
                    // and the inflated view is then left unattached.
                    if (isStale) {
                        return@OnInflateFinishedListener
                    }

                    addContentView()
                    initView(view, savedInstanceState)

                    if (!firstLaunch) onVisibilityChanged(true)
                })
            }
        } else {
            // On restore, `initView` is not called from this path.
            contentView = super.onCreateView(inflater, container, savedInstanceState)
            addContentView()
        }

        return root
    }
}
