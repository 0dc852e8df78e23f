/*
 * Base for fragments that inflate layoutId through createViewSafely, so a failure while building
 * the view goes to a ThemedActivity host instead of crashing. Between onResume and onPause it
 * registers a popup-menu listener with AbsMainActivity that routes clicks to
 * onOptionsItemSelected. It also offers chainable argument setters, content replacement in
 * R.id.content and a helper that sends actions to PlayingService.
 */
package air.stellio.player.Fragments

import air.stellio.player.AbsMainActivity
import air.stellio.player.Activities.ThemedActivity
import air.stellio.player.App
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.Services.PlayingService

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu

import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {

    abstract val layoutId: Int

    val absMainActivity: AbsMainActivity?
        get() = activity as AbsMainActivity?

    val mainActivity: MainActivity?
        get() = activity as MainActivity?

    open val isStale: Boolean
        get() = !isAdded || activity == null || view == null

    /**
     * By default only an AbsListFragment does anything here: it saves its scroll position.
     * Subclasses extend this.
     */
    open fun refreshList() {
        (this as? AbsListFragment<*, *, *>)?.saveScrollPosition()
    }

    /**
     * Returns null only when a ThemedActivity took the error; any other host gets it rethrown as a
     * RuntimeException. onCreateView then returns that null view.
     */
    fun <T> createViewSafely(createView: () -> T): T? {
        try {
            return createView()
        } catch (e: Throwable) {
            val activity = activity
            if (activity is ThemedActivity) {
                AppLogger.logFormatted("theme", "onFailedToLoadTheme in fragment = ${this::class.java.simpleName}")
                activity.handleThemeLoadError(e)
            } else {
                throw RuntimeException(e)
            }
        }

        return null
    }

    /**
     * Stores the filter under the "filter" argument key and returns this so calls can be chained.
     */
    fun putFilter(filter: String?): BaseFragment {
        putArgs { putString("filter", filter) }
        return this
    }

    fun sendPlayerAction(action: String) {
        App.instance.startService(
            Intent(App.instance, PlayingService::class.java).setAction(action)
        )
    }

    /**
     * Removal relies on the same listener instance that onResume added, so only resumed fragments
     * receive menu clicks.
     */
    override fun onPause() {
        super.onPause()
        absMainActivity?.removeMenuItemClickListener(menuItemClickListener)
    }

    override fun onResume() {
        super.onResume()
        absMainActivity?.addMenuItemClickListener(menuItemClickListener)
    }

    protected open fun initView(view: View, s: Bundle?) {

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = createViewSafely {
            inflater.inflate(layoutId, container, false).also {
                initView(it, savedInstanceState)
            }
        }

        return view
    }

    /**
     * Held in one field so that the add and remove calls match.
     */
    private val menuItemClickListener = PopupMenu.OnMenuItemClickListener { item -> onOptionsItemSelected(item) }

    protected fun showMessage(message: String, duration: Int, isResume3: Boolean) {
        absMainActivity?.setActionBarTitle(message, duration, isResume3)
    }

    fun switchContent(fragment: Fragment, addToBackStack: Boolean = false) {
        // Throws if the fragment is detached, because activity is null then.
        val fragmentManager = activity!!.supportFragmentManager
        val ft = fragmentManager.beginTransaction()

        // A commit can throw IllegalStateException, for example after the host's state is saved;
        // the swap is then skipped without notice.
        try {
            if (addToBackStack) {
                ft.addToBackStack(null)
            } else {
                // clears the whole back stack
                fragmentManager.popBackStack(null, 1)
            }

            ft.replace(R.id.content, fragment)
            ft.commit()
        } catch (e: IllegalStateException) {
            // the transaction is dropped if the fragment manager rejects it
        }

    }

    /**
     * Stores the state under "extra.state" for the fragment to read later.
     */
    fun withState(state: AbsState<*>): BaseFragment {
        putArgs {
            putParcelable("extra.state", state)
        }

        return this
    }

}
