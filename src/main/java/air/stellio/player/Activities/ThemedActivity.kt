/*
 * Base activity that applies the app-wide theme and recovers from broken custom themes. The
 * setTheme override always applies App.instance.themeId. The inflate helpers catch inflation
 * failures and pass them to handleThemeLoadError, which resets a custom theme and recreates the
 * activity. It also builds the toolbar from theme attributes, tracks the action bar shadow and the
 * navigation icon state, and can bind to PlayingService with a connection that only logs. Each
 * onResume posts a delayed notifier; if isThemeUpdatePending is set, the notifier posts a
 * theme_applied EventBus message, and onMessageReceived answers that message by recreating the
 * activity.
 */
package air.stellio.player.Activities

import air.stellio.player.App
import air.stellio.player.Datas.v.MessageBundleBuilder
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.GooglePlayPurchaseChecker
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ToastManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.IBinder
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class ThemedActivity : BaseOrientationActivity() {

    companion object {
        /**
         * Shared by all instances and read by ThemeAppliedNotifier when it runs, not when it is
         * posted.
         */
        var isThemeUpdatePending = false

        /**
         * A ThemedActivity context goes through its inflate, so errors reach handleThemeLoadError
         * and may yield null. Other contexts use a plain inflater, and their exceptions propagate.
         */
        fun inflateView(
                layoutResId: Int,
                container: ViewGroup,
                attachToRoot: Boolean,
                context: Context): View? {

            return if (context is ThemedActivity) {
                context.inflate(layoutResId, container, attachToRoot)
            } else {
                LayoutInflater.from(context).inflate(layoutResId, container, attachToRoot)
            }
        }

        fun saveThemeSettings(
                id: Int,
                packageName: String?,
                path: String?,
                newIapPurchaseId: String? = null) {
            // apply() writes to disk asynchronously. The purchase id, which may be null, is then
            // handed to saveThemeSku.
            App
                    .pref
                    .edit()
                    .putInt("cur_theme_id_1", id)
                    .putString("cur_theme_package_1", packageName)
                    .putString("cur_theme_path_1", path)
                    .apply()

            GooglePlayPurchaseChecker.saveThemeSku(newIapPurchaseId)
        }
    }

    /**
     * Set only by initToolbar from a theme attribute, and false until then.
     */
    var showActionBarIcon: Boolean = false
        private set

    /**
     * Stored so that changeBarNavigationIcon with no arguments reapplies the last state.
     */
    private var navigationActivated: Boolean = false
    private var navigationIconShown: Boolean = false

    /**
     * Starts at 0, so a theme id of 0 counts as already applied and is never passed to
     * super.setTheme.
     */
    private var currentThemeId: Int = 0

    var toolbar: Toolbar? = null
        private set

    private var serviceConnection: ServiceLogConnection? = null

    /**
     * Null means no explicit value was requested, and it is shown as VISIBLE.
     */
    private var actionBarShadowVisibility: Int? = null
    var actionBarShadow: View? = null

    /**
     * False between hideShadow and showShadow. While false, setShadowVisibility only records the
     * value.
     */
    private var shadowVisible = true

    // Сообщает об применении темы, если оно ожидается
    private object ThemeAppliedNotifier : Runnable {
        /**
         * A singleton object, so each resume posts the same Runnable instance.
         */
        override fun run() {
            if (isThemeUpdatePending) {
                EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.theme_applied"))
            }
        }
    }

    protected fun bindPlayingService() {
        serviceConnection = ServiceLogConnection()
        val service = Intent(this, PlayingService::class.java)
        // BIND_AUTO_CREATE starts the service if it is not running. When binding fails, the
        // reference is cleared so onDestroy does not unbind.
        val success = bindService(service, serviceConnection!!,
                Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT)
        if (!success) {
            serviceConnection = null
        }
    }

    internal class ServiceLogConnection : ServiceConnection {

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            AppLogger.logDebug("onServiceConnected name = $name")
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            AppLogger.logDebug("onServiceDisconnected name = $name")
        }
    }

    /**
     * Repeating the current value does nothing. For example, passing GONE while the shadow is
     * shown hides it at once, and passing null later restores VISIBLE.
     */
    fun setShadowVisibility(visibility: Int?) {
        if (actionBarShadowVisibility != visibility) {
            actionBarShadowVisibility = visibility
            if (shadowVisible) {
                actionBarShadow?.visibility = visibility ?: View.VISIBLE
            }
        }
    }

    /**
     * The stored visibility is kept so that showShadow can restore it.
     */
    fun hideShadow() {
        shadowVisible = false
        supportActionBar?.hide()
        actionBarShadow?.visibility = View.GONE
    }

    fun showShadow() {
        shadowVisible = true
        supportActionBar?.show()
        actionBarShadow?.visibility = actionBarShadowVisibility ?: View.VISIBLE
    }

    /**
     * The icon is set only when the theme enables action bar icons. The navigation icon keeps its
     * current activated state.
     */
    open fun setActionBarTitle(title: String?, iconResourceAttr: Int, showNavigationIcon: Boolean) {

        supportActionBar?.run {
            setDisplayShowTitleEnabled(true)
            setTitle(title)

            if (showActionBarIcon) {
                setIcon(ResourcesHelper.resolveAttrResourceId(iconResourceAttr, this@ThemedActivity))
            }
        }
        changeBarNavigationIcon(showNavigationIcon, navigationActivated)
    }

    protected open fun onNavigationClick() {
        onBackPressed()
    }

    /**
     * The theme decides whether the icon is shown and clears it when off. The loop styles only the
     * first TextView child of the toolbar and then stops.
     */
    protected open fun initToolbar() {
        toolbar = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(toolbar)

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            showActionBarIcon = ResourcesHelper.getBooleanFromAttr(R.attr.action_bar_show_icon, this@ThemedActivity)
            if (!showActionBarIcon) {
                setIcon(null as Drawable?)
            }
        }

        toolbar?.run {

            setNavigationOnClickListener { onNavigationClick() }
            overflowIcon = ResourcesHelper.getDrawableFromAttr(R.attr.action_bar_dots, this@ThemedActivity)
            for (i in 0 until childCount) {
                val view = getChildAt(i)
                if (view !is TextView) {
                    continue
                }
                view.setTypeface(view.typeface,
                        ResourcesHelper.getIntegerFromAttr(R.attr.action_bar_text_stylish,
                                this@ThemedActivity))
                break
            }
        }
    }

    /**
     * With the icon shown, it uses homeAsUpIndicator and sets the activated state on the toolbar.
     * Otherwise it uses navigation_icon_back, and activated is only recorded for later.
     */
    fun changeBarNavigationIcon(showNavigationIcon: Boolean = navigationIconShown,
                                activated: Boolean = navigationActivated) {
        if (showNavigationIcon) {
            toolbar?.setNavigationIcon(
                    ResourcesHelper.resolveAttrResourceId(android.R.attr.homeAsUpIndicator,
                            this))
            toolbar?.isActivated = activated
        } else {
            toolbar?.setNavigationIcon(ResourcesHelper
                    .resolveAttrResourceId(R.attr.navigation_icon_back, this))
        }

        navigationActivated = activated
        navigationIconShown = showNavigationIcon
    }

    /**
     * If super throws IllegalStateException, the activity is finished instead.
     */
    override fun onBackPressed() {
        try {
            super.onBackPressed()
        } catch (e: IllegalStateException) {
            finish()
        }

    }

    /**
     * Returns null only after a failure under a custom theme, because for built-in themes
     * handleThemeLoadError rethrows.
     */
    fun inflate(
            layoutId: Int,
            root: ViewGroup? = null,
            needAttachToRoot: Boolean = false): View? {
        return try {
            LayoutInflater.from(this).inflate(layoutId, root, needAttachToRoot)
        } catch (throwable: Throwable) {
            handleThemeLoadError(throwable)
            null
        }
    }

    /**
     * For built-in themes the error is wrapped and rethrown. For a custom theme it is logged and a
     * toast names the saved theme path; any toast failure is swallowed. The theme is then reset
     * and the activity recreated.
     */
    fun handleThemeLoadError(e: Throwable) {
        if (!App.instance.isCustomTheme) {
            throw RuntimeException(e)
        } else {
            Log.e("Stellio", "onFailedToLoadTheme", e)

            try {
                ToastManager.showShortMessage("failed to load theme " + App.pref
                        .getString("cur_theme_path_1", null)
                        + " resetting to default")
            } catch (ignore: Throwable) {
            }

            App.instance.resetTheme()
            recreate()
        }
    }

    /**
     * Returns false after a handled failure, by which point a custom theme has been reset and a
     * recreate requested.
     */
    fun setContentViewSafely(layoutResID: Int): Boolean {
        return try {
            setContentView(layoutInflater.inflate(layoutResID, null))
            true
        } catch (throwable: Throwable) {
            handleThemeLoadError(throwable)
            false
        }
    }

    /**
     * Every getResources call on this activity returns the application context's Resources.
     */
    override fun getResources(): Resources = applicationContext.resources

    override fun onResume() {
        super.onResume()

        // The notifier runs 1000 ms after each resume.
        App.handler.postDelayed(ThemeAppliedNotifier, 1000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Non-null only if bindPlayingService bound successfully.
        if (serviceConnection != null) {
            unbindService(serviceConnection!!)
        }
    }

    /**
     * The resid argument is ignored, and the call reaches super only when the app's theme id
     * changes. For example, two calls while themeId stays 5 apply the theme once.
     */
    override fun setTheme(resid: Int) {
        val id = App.instance.themeId
        if (id != currentThemeId) {
            currentThemeId = id
            super.setTheme(id)
        }
    }

    /**
     * Delivered on the main thread. Only the theme_applied action triggers recreate, and any other
     * action is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onMessageReceived(messageEvent: MessageBundleBuilder) {
        val action = messageEvent.message
        when (action) {
            "air.stellio.player.action.theme_applied" -> recreate()
        }
    }
}
