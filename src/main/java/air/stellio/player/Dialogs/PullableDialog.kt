/*
 * Base for dialogs that load content behind pull-to-refresh and show an error panel when loading
 * fails. onViewCreated reads theme flags and creates the header transformer and attacher. Methods
 * that touch them therefore need that call first. Subclasses handle onRefreshStarted, keep their
 * Rx subscription through setDisposable, and route failures to onError. The error panel is
 * inflated from a ViewStub on first use, then reused and made pullable so the user can retry from
 * it. Colour-filter changes reach the error background and the pull header only when the theme
 * flags allow it.
 */
package air.stellio.player.Dialogs

import air.stellio.player.AbsMainActivity
import air.stellio.player.R
import air.stellio.player.Utils.Errors
import air.stellio.player.Utils.ResourcesHelper
import android.graphics.ColorFilter
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import io.reactivex.disposables.Disposable
import uk.co.senab.actionbarpulltorefresh.library.DialogHeaderTransformer
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener

abstract class PullableDialog : BaseColoredDialog(), OnRefreshListener {

    private var errorBgColored: Boolean = false
    private var pullColored: Boolean = false
    private var errorView: View? = null
    private var disposable: Disposable? = null
    protected lateinit var headerTransformer: DialogHeaderTransformer
    protected lateinit var pullToRefreshAttacher: PullToRefreshAttacher
    protected lateinit var viewStub: ViewStub

    /**
     * Does nothing until the error view has been inflated, or when the theme does not colour its
     * background.
     */
    private fun applyErrorColorFilter(colorFilter: ColorFilter?) {
        errorView?.let {
            if (errorBgColored) {
                val iv = it.findViewById<ImageView>(R.id.linearBackground)
                iv.setColorFilter(colorFilter)
            }
        }
    }

    /**
     * Cancels any running request and forgets it, so a second call is harmless.
     */
    open fun disposeRequests() {
        disposable?.dispose()
        disposable = null
    }

    protected fun setDisposable(disposable: Disposable?) {
        this.disposable = disposable
    }

    protected fun hideErrorView() {
        errorView?.visibility = View.GONE
    }

    private fun showErrorView() {
        // A ViewStub can be inflated only once, so later calls just unhide the view. The fresh
        // view gets the current filter because earlier filter changes could not reach it.
        errorView?.let {
            it.visibility = View.VISIBLE
        } ?: kotlin.run {
            errorView = viewStub.inflate()
            applyErrorColorFilter(AbsMainActivity.colorFilter)
        }
    }

    open fun onError(throwable: Throwable) {
        // Drops the subscription reference without disposing it, then stops the refresh indicator
        // before showing a generic title with the throwable's message.
        disposable = null
        pullToRefreshAttacher.setRefreshing(false)
        showError(R.string.error, Errors.toErrorMessage(throwable))
    }

    protected fun startRefresh() {
        // Shows the indicator and runs the refresh callback directly, with a null view, as if the
        // user had pulled.
        pullToRefreshAttacher.setRefreshing(true)
        onRefreshStarted(null)
    }

    protected fun showErrorWithSubtitleRes(@StringRes titleRes: Int, @StringRes subTitleRes: Int) {
        val subTitle = getString(subTitleRes)
        showError(titleRes, subTitle)
    }

    /**
     * Passed to createAttacher in onViewCreated, so overriding it to false must be settled before
     * the view is created.
     */
    protected open fun isPullEnabled(): Boolean = true

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        viewStub = view.findViewById(R.id.stubError)
        errorBgColored = ResourcesHelper.getBooleanFromAttr(
            R.attr.error_bg_colored,
            activity!!
        )
        pullColored = ResourcesHelper.getBooleanFromAttr(
            R.attr.pull_to_refresh_dialog_colored,
            activity!!
        )
        headerTransformer = DialogHeaderTransformer()
        pullToRefreshAttacher = AbsThemedDialog.createAttacher(
            view, this, headerTransformer, pullColored, activity!!, isPullEnabled()
        )
    }

    fun showError(@StringRes title: Int, subTitle: String) {
        showErrorView()
        // Registering the error view lets the user pull on it to retry after a failure.
        pullToRefreshAttacher.addRefreshableView(errorView!!)
        errorView?.let {
            val textTitle = it.findViewById<TextView>(R.id.textErrorTitle)
            val textSubTitle = it.findViewById<TextView>(R.id.textErrorSubtitle)
            textTitle.setText(title)
            textSubTitle.text = subTitle
        }
    }

    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)
        applyErrorColorFilter(colorFilter)

        // The header is tinted with the global AbsMainActivity filter, and only when the theme
        // colours the pull header.
        if (pullColored) {
            headerTransformer.setColorFilter(AbsMainActivity.colorFilter)
        }
    }
}
