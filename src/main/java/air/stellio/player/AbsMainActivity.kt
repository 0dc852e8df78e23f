/*
 * Builds the shared main screen of the player: a sliding-menu activity that lays out the toolbar,
 * the strip over the status bar, the pull-to-refresh header, the list shadow and the ad banner,
 * and keeps their top margins in step. onCreate sets the system-bar mode before super.onCreate,
 * then inflates layoutId and runs initViews. initViews reads theme attributes, finds the menu
 * fragment, wires pull-to-refresh and the sliding menu, and registers on EventBus; onDestroy
 * undoes the registration and the package receiver. Background work such as media scans and cache
 * imports reports through setRefreshing, which counts active tasks per caller so the refresh
 * spinner stays on until every task has ended. EventBus messages and key events are turned into
 * playback intents, scans and update checks, and the companion object holds the palette and color
 * filters that every screen reads.
 */
package air.stellio.player

import air.stellio.player.Activities.EqualizerActivity
import air.stellio.player.Activities.PrefActivity
import air.stellio.player.Activities.ShowCaseDialog
import air.stellio.player.Activities.SlidingMenuActivity
import air.stellio.player.Activities.ThemedActivity
import air.stellio.player.Activities.getVersionCode
import air.stellio.player.Activities.registerPackageReceiver
import air.stellio.player.Activities.updateTheme
import air.stellio.player.Apis.StellioApi
import air.stellio.player.Apis.findThemeVersion
import air.stellio.player.Apis.models.ThemeVersions
import air.stellio.player.Datas.colors.ColorSwatch
import air.stellio.player.Datas.enums.ResolvedLicense
import air.stellio.player.Datas.enums.isFullAccess
import air.stellio.player.Datas.v.MessageBundleBuilder
import air.stellio.player.Datas.v.OperationResult as ScanFinishedEvent
import air.stellio.player.Dialogs.BaseDialog
import air.stellio.player.Dialogs.ContextMenuDialog
import air.stellio.player.Dialogs.SleepDialog
import air.stellio.player.Dialogs.SureDialog
import air.stellio.player.Fragments.AbsListFragment
import air.stellio.player.Fragments.MenuFragment
import air.stellio.player.Helpers.DimOverlay
import air.stellio.player.Helpers.InstallApkHelper
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.ScanHelper
import air.stellio.player.Helpers.SystemBarController
import air.stellio.player.Helpers.VolumeButtonHandler
import air.stellio.player.Helpers.ad.AdController
import air.stellio.player.Services.ServiceStarter
import air.stellio.player.Services.PlayingService
import air.stellio.player.Tasks.MediaScanner
import air.stellio.player.Utils.ColorUtils
import air.stellio.player.Utils.Errors
import air.stellio.player.Utils.FileUtils
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.RomUtils
import air.stellio.player.Utils.StorageUtils
import air.stellio.player.Utils.ToastManager
import air.stellio.player.Utils.ViewUtils
import air.stellio.player.Utils.io
import air.stellio.player.vk.helpers.VkDbScheduler

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.ColorFilter
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout

import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.ActionBarContextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle

import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

import io.reactivex.Completable

import java.io.IOException

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer
import uk.co.senab.actionbarpulltorefresh.library.Options
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu

/**
 * Subclasses supply layoutId and the color-filter listener registration. The activity is also the
 * sliding menu's open listener, so opening the menu hides the keyboard and refreshes the menu's
 * count panel.
 */
abstract class AbsMainActivity : SlidingMenuActivity(), SlidingMenu.OnOpenListener {
    class LayerProvider {
        val offset: Int
            get() = throw NullPointerException()
    }

    /**
     * Turns volume-key gestures into playback commands: volume down sends the previous-track
     * action and volume up sends the next-track action, both through
     * sendMessagePlayingServiceForeground. Plain volume changes are ignored. The handler built in
     * initViews receives this object, and onKeyDown, onKeyLongPress and onKeyUp feed it key
     * events.
     */
    private val playerListener = object : VolumeButtonHandler.VolumeCallbacks {
        override fun onVolumeDown() {
            sendMessagePlayingServiceForeground("air.stellio.player.action.previous")
        }

        override fun onVolumeUp() {
            sendMessagePlayingServiceForeground("air.stellio.player.action.next")
        }

        override fun onVolumeChanged(volume: Int) {}
    }

    /**
     * Set in initViews from the fragment tagged "menuFragment" with a non-null cast, so the layout
     * must contain that fragment. If it is missing, the cast throws inside onCreate's try block
     * and the error goes to handleThemeLoadError.
     */
    lateinit var menuFragment: MenuFragment

    /**
     * Stays null until setRefreshHeader runs, which is why the refresh helpers call it with ?. and
     * setupPullToRefresh does nothing without it.
     */
    private var pullToRefreshAttacher: PullToRefreshAttacher? = null
    lateinit var headerTransformer: DefaultHeaderTransformer

    /**
     * Asked in insertion order when an item of the overflow dialog is picked; the first listener
     * that returns true ends the search.
     */
    private val menuItemClickListeners = ArrayList<PopupMenu.OnMenuItemClickListener>()

    /**
     * Recovered by the "SleepDialog" tag after recreation so that onTrackChanged can keep
     * refreshing a dialog that survived a configuration change.
     */
    private var sleepDialog: SleepDialog? = null

    /**
     * Read from the "powersaving" preference in initViews; "poweranimations" fills the next field
     * the same way, with a default of true.
     */
    var powerSaving = false

    var powerAnimations = false

    private var mIsPullToRefreshColored = false

    /**
     * Taken from the action_bar_colored theme attribute in setRefreshHeader. When it is false, the
     * status bar is painted with the theme's status_bar_color there.
     */
    var mActionBarColored = false
        private set

    /**
     * Becomes true in setSystemBarsMode only on API 19 or later when the theme asks for it. Every
     * top offset in this class adds statusBarHeight only while this flag holds.
     */
    var isStatusBarTransparent = false
        private set

    var systemBarController: SystemBarController? = null
        private set

    var actionBarContextView: ActionBarContextView? = null

    protected var optionsMenu: Menu? = null
        private set

    /**
     * When true, setStatusBarColor also paints viewAboveStatus. That view is lateinit and exists
     * only after setupViewAboveStatus, so a subclass must call that first.
     */
    var statusBarTransparentColored = false
        private set

    /**
     * Filled by getStatusBarHeight in setSystemBarsMode, which runs first in onCreate, so the
     * layout code in initViews already sees the real height.
     */
    var statusBarHeight = 0
        private set

    /**
     * Any callbacks still pending on it are removed in onDestroy.
     */
    val handler = Handler()

    var layerProvider: LayerProvider? = null
        private set

    /**
     * Set to the color of the action-bar drawable only when that drawable is a ColorDrawable and
     * the status bar is transparent; otherwise it stays 0 and the strip is drawn transparent.
     */
    private var viewAboveStatusColor = 0
    // флаг, показывает, был ли получен цвет фона для полосы над статус-баром
    protected var statusBarColorSet = false
        private set
    /**
     * Created only by setupViewAboveStatus; reading it before that call throws.
     */
    protected lateinit var viewAboveStatus: View

    /**
     * Guards abstractImportCache so that only one import runs at a time; it is cleared when the
     * import succeeds or fails.
     */
    var isImporting = false

    /**
     * Created only on API 19 and 20 when the status bar is not transparent. setStatusBarColor
     * tints through it there, because window.statusBarColor needs API 21.
     */
    private var tintManager: com.readystatesoftware.systembartint.SystemBarTintManager? = null

    private var keyHandler: VolumeButtonHandler? = null

    private var actionBarBackground: Drawable? = null

    /**
     * Sum of the tasks shown for all callers in showRefreshingTasks. The spinner stays on while it
     * is above 0, and updateRefreshingCount never lets it go negative.
     */
    private var refreshingCount = 0

    /**
     * Read from the dialog_behind_lighten theme attribute at the end of initViews; while it is
     * false, showLightenLayer and hideLightenLayer do nothing.
     */
    var lightenEnabled = false
        private set
    private var lightenLayer: DimOverlay? = null
    /**
     * Created by the first showLightenLayer call made while lightenEnabled is true, with the
     * activity-wide overlay at index 0. hideLightenLayer expects such a call to have happened
     * first.
     */
    private lateinit var lightenLayerList: MutableList<DimOverlay>

    // список экранов и тасков, которые их загрузили
    private val showRefreshingTasks = HashMap<String, ArrayList<String>>()

    /**
     * Stored so that onDestroy can unregister the receiver registered by createBroadcastRec.
     */
    private var packageReceiver: BroadcastReceiver? = null

    protected var ptrContainer: FrameLayout? = null
        private set

    /**
     * The R.id.content view found in initViews. Its top margin is recomputed by
     * refreshActionBarMarginToContent, and the banner is inserted right after it.
     */
    var contentContainer: ViewGroup? = null
        private set

    /**
     * lateinit and never assigned in this class, so a subclass must set it before addBannerToList
     * is called.
     */
    lateinit var listContainerBanner: ViewGroup

    var actionBarSize = 0
        private set

    /**
     * How far the toolbar is scrolled away, in pixels. It is kept only for screens with tabs and
     * is forced to 0 otherwise.
     */
    var actionBarOffset = 0
        private set

    var viewListShadow: View? = null

    /**
     * When it is null or returns false, addBannerToList and disableAds reset the banner margin to
     * 0.
     */
    private var bannerVisibleCheck: (() -> Boolean)? = null

    /**
     * Extra top offset taken up by the banner; it changes only through
     * refreshBannerMarginToContent.
     */
    var bannerMargin = 0
        private set

    /**
     * Created at most once by initAdControllerIfNeed, and destroyed and cleared by disableAds.
     */
    var adController: AdController? = null
        private set

    /**
     * Adds a view of statusBarHeight height, backed by the theme's status_bar_drawable, to the
     * sliding menu. Nothing is added when the attribute resolves to 0. onCreate calls it only on
     * API 21–22, or on API 19 when the ROM supports translucent status.
     */
    private fun setStatusBarDrawable() {
        // на устройствах с полупрозрачными барами добавляем подложку под статус-бар
        ResourcesHelper.resolveAttrResourceId(R.attr.status_bar_drawable, this)
            .takeIf { it != 0 }
            ?.let {
                val drawer = View(this)
                val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, statusBarHeight)
                drawer.setBackgroundResource(it)
                slidingMenu.addView(drawer, params)
            }
    }

    /**
     * On tablets, moves the toolbar right by slidingmenu_width so that it starts beside the menu
     * column. requestLayout makes the new margin take effect.
     */
    private fun applyContainerMargin() {
        if (ResourcesHelper.isTablet && toolbar != null) {
            (toolbar!!.layoutParams as ViewGroup.MarginLayoutParams).leftMargin =
                resources.getDimensionPixelOffset(R.dimen.slidingmenu_width)
            toolbar!!.requestLayout()
        }
    }

    /**
     * Inserts the theme's divider drawable at child index 1 of relativeContainer, aligned to the
     * right edge of fragmentMenu and starting below the action bar. For example, with a 56 px
     * action bar and a 24 px transparent status bar, topMargin is 80; with an opaque status bar it
     * is 56.
     */
    protected fun addMenuTabletDivider() {
        if (!ResourcesHelper.isTablet) return
        ResourcesHelper.resolveAttrResourceId(R.attr.menu_tablet_divider, this)
            .takeIf { it != 0 }
            ?.also {
                findViewById<RelativeLayout>(R.id.relativeContainer)
                    ?.also { container ->
                        container.addView(
                            FrameLayout(this).apply { setBackgroundResource(it) },
                            1,
                            RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT
                            ).apply {
                                val h = ResourcesHelper.getDimensionPixelSizeFromAttr(android.R.attr.actionBarSize, this@AbsMainActivity)
                                topMargin = if (isStatusBarTransparent) h + statusBarHeight else h
                                addRule(RelativeLayout.ALIGN_RIGHT, R.id.fragmentMenu)
                            }
                        )
                    }
            }
    }

    /**
     * Screens with a tab strip return true. That switches refreshActionBarMarginToContent and
     * calculateContentMargin to the tab layout, where the toolbar can be scrolled partly away.
     */
    open fun isWithTabs(): Boolean {
        return false
    }

    /**
     * Result returned to onKeyDown for the hardware menu key; false leaves the key unconsumed.
     */
    open fun handleMenuKey(): Boolean {
        return false
    }

    /** News in the store light up the menu button. */
    fun setStoreIndicator(shown: Boolean) {
        changeBarNavigationIcon(activated = shown)
    }

    /**
     * Does nothing when the menu is already closed.
     */
    fun closeMenu(animate: Boolean = true) {
        if (slidingMenu.isMenuShowing()) slidingMenu.showContent(animate)
    }

    /**
     * On tablets the home button acts as back; elsewhere it opens and closes the sliding menu.
     */
    override fun onNavigationClick() {
        if (ResourcesHelper.isTablet)
            onBackPressed()
        else
            toggleMenu()
    }

    /**
     * The margin is applied after super.initToolbar, because toolbar is looked up there.
     */
    override fun initToolbar() {
        super.initToolbar()
        applyContainerMargin()
    }

    /**
     * Creates a strip of statusBarHeight and inserts it at the toolbar's index in the toolbar's
     * parent, so it comes before the toolbar among the parent's children. It uses RelativeLayout
     * params when the parent is a RelativeLayout so that the parent accepts them, and on tablets
     * shifts the strip by the menu width like the toolbar. It needs initToolbar and
     * setSystemBarsMode to have run, for toolbar, statusBarHeight and viewAboveStatusColor.
     */
    protected fun setupViewAboveStatus() {
        val parent = toolbar!!.parent as ViewGroup
        viewAboveStatus = FrameLayout(this)
        viewAboveStatus.setBackgroundColor(viewAboveStatusColor)
        val params: ViewGroup.MarginLayoutParams =
            if (parent is RelativeLayout) RelativeLayout.LayoutParams(0, 0) else ViewGroup.MarginLayoutParams(0, 0)
        params.height = statusBarHeight
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        if (ResourcesHelper.isTablet)
            params.leftMargin = resources.getDimensionPixelOffset(R.dimen.slidingmenu_width)
        viewAboveStatus.layoutParams = params

        parent.addView(viewAboveStatus, parent.indexOfChild(toolbar), params)
        systemBarController?.addView(viewAboveStatus, false, true, true, true)
    }

    /**
     * Below API 23 the storage permission counts as granted at install. On API 23 and later the
     * check result must be 0, which is PackageManager.PERMISSION_GRANTED. A scan with
     * mayRepeatScan true starts only when ScanHelper also reports that one is required.
     */
    @TargetApi(23)
    fun scanIfNeeded() {
        if ((Build.VERSION.SDK_INT < 23 || checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == 0)
            && ScanHelper.isScanRequired(this)) {
            scan(true)
        }
    }

    /**
     * Registers a package receiver whose callback ignores the package name. Subclasses override
     * this to react, and the stored receiver is unregistered in onDestroy.
     */
    protected open fun createBroadcastRec() {
        packageReceiver = registerPackageReceiver(this) { packageName: String -> }
    }

    /**
     * Only matters with a transparent status bar. It reads AppCompatDelegateImpl's private
     * mActionModeView by reflection so the action-mode bar can be registered with
     * systemBarController and pushed down by statusBarHeight. Any reflection or cast failure is
     * logged and the bar is left unchanged.
     */
    fun setupActionModeView(mode: ActionMode) {
        if (!isStatusBarTransparent) return
        val cAppCompatDelegate = delegate
        try {
            val cAppCompatDelegateImpl =
                Class.forName("androidx.appcompat.app.AppCompatDelegateImpl")

            val fActionBarContextView = cAppCompatDelegateImpl.getDeclaredField("mActionModeView")
            fActionBarContextView.isAccessible = true
            // mActionModeView - androidx.appcompat.widget.ActionBarContextView
            val valueFromImpl = fActionBarContextView.get(cAppCompatDelegate)
            actionBarContextView = valueFromImpl as ActionBarContextView
            systemBarController?.addView(actionBarContextView, false, true, true, true)
            // Posted rather than applied at once, so the margin is set on a later pass of the main
            // loop, after the current call returns.
            App.handler.post { ViewUtils.setMargins(actionBarContextView, top = statusBarHeight) }
        } catch (e: Exception) {
            AppLogger.logException(e)
        }

    }

    /**
     * The default argument keeps the current bannerMargin and only reapplies the layout. With
     * isForceUpdate false on a screen with tabs, the call changes nothing. Otherwise the whole
     * layout is rerun with the current actionBarOffset and includingEqualizer true.
     */
    open fun refreshBannerMarginToContent(additional: Int = bannerMargin, isForceUpdate: Boolean = true) {
        AppLogger.logDebug("ads: refreshBannerMarginToContent additional = $additional, isForceUpdate = $isForceUpdate, isWithTabs = ${isWithTabs()}")
        if (isForceUpdate || !isWithTabs()) {
            bannerMargin = additional
            refreshActionBarMarginToContent(actionBarOffset, true)
        }
    }

    /**
     * Adds a full-size shadow view between the action bar and the bottom control panel: the bottom
     * margin is control_height and the top is action_bar_height plus the status bar when it is
     * transparent. Nothing is added when the theme has no list_shadow. list_shadow_at_top picks
     * child index 1 rather than 0, which changes its drawing order among viewAnim's children.
     */
    protected fun addListShadow(viewAnim: ViewGroup) {
        val shadowDrawable = ResourcesHelper.resolveAttrResourceId(R.attr.list_shadow, this)

        if (shadowDrawable == 0) return
        viewListShadow = View(this)
        viewListShadow!!.setBackgroundResource(shadowDrawable)
        val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

        lp.bottomMargin = ResourcesHelper.getDimensionPixelSizeFromAttr(R.attr.control_height, this)
        lp.topMargin = resources.getDimensionPixelOffset(R.dimen.action_bar_height)

        if (ResourcesHelper.isTablet) {
            lp.leftMargin = resources.getDimensionPixelOffset(R.dimen.slidingmenu_width)
        }
        // смещаем начало рисования тени, если статус бар виден
        if (isStatusBarTransparent) lp.topMargin += statusBarHeight

        val index = if (ResourcesHelper.getBooleanFromAttr(R.attr.list_shadow_at_top, this)) 1 else 0
        viewAnim.addView(viewListShadow, index, lp)
        systemBarController?.addView(viewListShadow, true, true, true, true)
    }

    fun addBannerToList(banner: View, height: Int) {
        // The banner goes right after contentContainer. If contentContainer is not a child,
        // indexOfChild gives -1 and the banner becomes the first child.
        val index = listContainerBanner.indexOfChild(contentContainer)
        val params = ViewGroup.MarginLayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, height
        )
        if (ResourcesHelper.isTablet)
            params.leftMargin = resources.getDimensionPixelOffset(R.dimen.slidingmenu_width)
        listContainerBanner.addView(banner, index + 1, params)
        AppLogger.logDebug("ads: addBannerToList ")
        systemBarController?.addView(banner, false, true, true, true)
        // Without a visibility check, or when it reports the banner hidden, the banner margin is
        // dropped to 0 so the content does not leave room for it.
        if (bannerVisibleCheck == null || !bannerVisibleCheck!!.invoke()) {
            refreshBannerMarginToContent(0)
        }
    }

    fun setBannerVisibleCheck(banerVisibleCheck: (() -> Boolean)?) {
        this.bannerVisibleCheck = banerVisibleCheck
    }

    /**
     * Top margin of the content container. For example, with top 24, adHeight 50 and actionBarSize
     * 56, a screen without tabs gets 130; with tabs it gets 24, because the tab layout positions
     * those parts itself.
     */
    open fun calculateContentMargin(top: Int, adHeight: Int, isWithTabs: Boolean): Int {
        return top + if (isWithTabs) 0 else adHeight + actionBarSize
    }

    /**
     * Height that content must clear at the top for the status bar; 0 when the status bar is
     * opaque.
     */
    val statusBarMargin: Int
        get() = if (isStatusBarTransparent) statusBarHeight else 0

    /**
     * Lays out every part below the status bar from one offset. The offset is honoured only with
     * tabs, and invisibleStub is the part of the toolbar still showing. Example: actionBarSize 56
     * and offset 20 give invisibleStub 36, so the toolbar moves up 20 px and is clipped to rows
     * 20–56; an offset of 56 gives 0 and hides the toolbar. With includingEqualizer false, only
     * the refresh container, toolbar, list shadow and banner move.
     */
    fun refreshActionBarMarginToContent(offset: Int, includingEqualizer: Boolean = false) {
        val isWithTabs = isWithTabs()
        val offsetFinal = if (isWithTabs) offset else 0
        actionBarOffset = offsetFinal
        val top = statusBarMargin
        val isBannerShown = adController?.isBannerShown() == true
        // The banner height counts only while the controller reports the banner shown; otherwise
        // it is 0.
        val adHeight = if (isBannerShown) adController!!.getBannerHeight() else 0
        // видимая высота бара после сдвига
        val invisibleStub = actionBarSize - offsetFinal
        val marginTopContainer = calculateContentMargin(top, adHeight, isWithTabs)
        // Tabs, tab shadow, action-bar shadow and content margins are reapplied only on a full
        // relayout, such as one coming from refreshBannerMarginToContent.
        if (includingEqualizer) {
            if (isWithTabs) {
                ViewUtils.setMargins(findViewById(R.id.pagerTabs), top = bannerMargin)
                ViewUtils.setMargins(findViewById(R.id.tabs), top = invisibleStub)
                ViewUtils.setMargins(findViewById(R.id.actionBarHostShadow), top = adHeight)
            } else
                ViewUtils.setMargins(
                        actionBarShadow,
                        top = top + invisibleStub + adHeight)
            ViewUtils.setMargins(contentContainer, top = marginTopContainer)
        }
        // With tabs, the refresh container follows the banner and the scroll offset. For example,
        // bannerMargin 50, offset 20 and a 24 px status bar give a top margin of 54.
        ViewUtils.setMargins(ptrContainer, top = (if (isWithTabs) bannerMargin - offsetFinal else 0) + top)
        if (toolbar != null) {
            // Alpha and visibility change together, so a fully scrolled-away toolbar neither draws
            // nor stays visible.
            toolbar!!.alpha = if (invisibleStub == 0) 0f else 1f
            toolbar!!.visibility =
                if (invisibleStub == 0) View.INVISIBLE else View.VISIBLE
            ViewUtils.setMargins(toolbar, top = top - offsetFinal)
            // A null clip bound removes the clipping once the toolbar is back at offset 0.
            ViewCompat.setClipBounds(
                toolbar!!,
                if (offsetFinal == 0)
                    null
                else
                    Rect(0, offsetFinal, toolbar!!.width, actionBarSize)
            )
        }
        // Without tabs, the shadow starts at the content top plus the banner margin; with tabs, it
        // also adds the visible toolbar height and the banner height.
        ViewUtils.setMargins(viewListShadow, top = bannerMargin + marginTopContainer + if (isWithTabs) invisibleStub + adHeight else 0)
        if (isBannerShown && adController?.getBannerView() != null)
            // The banner sits under the visible part of the toolbar, the status bar and the banner
            // margin.
            ViewUtils.setMargins(adController!!.getBannerView(), top = invisibleStub + top + bannerMargin)

    }

    private fun applyViewAboveOffset(percentOpen: Float) {
        layerProvider!!.offset
    }

    /**
     * Receives the current tint filter. Subclasses keep the listeners through the abstract add and
     * remove methods.
     */
    interface ColorFilterListener {
        fun onColorFilterChanged(filter: ColorFilter?)
    }

    /**
     * ptrContainer must be found before the attacher is built, because the attacher takes it
     * non-null. Pull-to-refresh uses the default_header layout and refreshes on release.
     */
    protected fun setRefreshHeader() {
        ptrContainer = findViewById(R.id.ptr_container)
        headerTransformer = DefaultHeaderTransformer()
        headerTransformer.setContainerListener(containerListenerTabs(toolbar!!))
        val builder = Options.Builder()
        builder.headerTransformer(headerTransformer)
        builder.headerLayout(R.layout.default_header)
        builder.refreshOnUp(true)
        val options = builder.build()
        pullToRefreshAttacher = PullToRefreshAttacher(this, options, ptrContainer!!)
        // The final colored flag for the progress bar comes from the theme. When that flag is
        // false, the bar gets a fixed pull_to_refresh_color instead.
        mIsPullToRefreshColored = ResourcesHelper.getBooleanFromAttr(R.attr.pull_to_refresh_colored, this)
        mActionBarColored = ResourcesHelper.getBooleanFromAttr(R.attr.action_bar_colored, this)
        headerTransformer.setActionBarColored(mActionBarColored)
        headerTransformer.setProgressBarColored(true)
        if (!mIsPullToRefreshColored)
            headerTransformer.setProgressBarColor(
                ResourcesHelper.getColorValueFromAttr(
                    R.attr.pull_to_refresh_color,
                    this
                )
            )
        headerTransformer.setProgressBarColored(mIsPullToRefreshColored)
        // Skipped when the action bar is colored, since then the bar color is set elsewhere, and
        // below API 19, where the status bar cannot be tinted.
        if (!mActionBarColored && Build.VERSION.SDK_INT >= 19)
            ResourcesHelper.resolveAttrResourceId(R.attr.status_bar_color, this).takeIf { it != 0 }?.let {
                setStatusBarColor(resources.getColor(it))
            }
    }

    /**
     * While the refresh header is shown, the children of the tabs view fade out; when the header
     * is hidden, they fade back in. The toolbar is used when the screen has no tabs. Hiding is
     * applied at once, without animation; showing is animated.
     */
    private fun containerListenerTabs(toolbar: Toolbar): DefaultHeaderTransformer.ContainerListener {
        return object : DefaultHeaderTransformer.ContainerListener {
            override fun onHeaderShown() {
                animateChildrenAlpha(View.INVISIBLE, false, findViewById<ViewGroup>(R.id.tabs) ?: toolbar)
            }

            override fun onHeaderHidden() {
                animateChildrenAlpha(View.VISIBLE, true, findViewById<ViewGroup>(R.id.tabs) ?: toolbar)
            }
        }
    }

    /**
     * Configures a left menu with full-screen drag, its width and offset from dimensions, and a 20
     * dp fading edge. Shadows and fades come from theme attributes; an attribute that resolves to
     * 0 leaves that shadow unset or turns that fade off.
     */
    protected fun setSlidingMenuProperties() {
        slidingMenu.mode = SlidingMenu.LEFT
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset)
        slidingMenu.isSlidingEnabled = true
        slidingMenu.touchModeAbove = SlidingMenu.TOUCHMODE_FULLSCREEN
        slidingMenu.fadingEdgeLength = ResourcesHelper.dpToPx(20)
        slidingMenu.setBehindWidthRes(R.dimen.slidingmenu_width)
        slidingMenu.setOnOpenListener(this)
        ResourcesHelper.resolveAttrResourceId(R.attr.menu_sliding_left_shadow_drawable, this).takeIf { it != 0 }
            ?.let { id ->
                slidingMenu.setInnerShadowDrawable(id)
                slidingMenu.setInnerShadowWidth(
                    ResourcesHelper.getDimensionPixelSizeFromAttr(
                        R.attr.menu_sliding_left_shadow_width,
                        this
                    )
                )
            }
        ResourcesHelper.resolveAttrResourceId(R.attr.menu_sliding_right_shadow_drawable, this).takeIf { it != 0 }
            ?.let { id ->
                slidingMenu.setOuterShadowDrawable(id)
                slidingMenu.setOuterShadowWidth(
                    ResourcesHelper.getDimensionPixelSizeFromAttr(
                        R.attr.menu_sliding_right_shadow_width,
                        this
                    )
                )
            }
        ResourcesHelper.resolveAttrResourceId(R.attr.menu_sliding_left_fade_degree, this).takeIf { it != 0 }
            ?.also { id ->
                slidingMenu.setFadeEnabled(true)
                // getFraction with base 1 and parent base 1 reads the resource as a plain
                // fraction, such as 0.35 for "35%".
                slidingMenu.setFadeDegree(resources.getFraction(id, 1, 1))
            } ?: run { slidingMenu.setFadeEnabled(false) }
        ResourcesHelper.resolveAttrResourceId(R.attr.menu_sliding_right_fade_degree, this).takeIf { it != 0 }
            ?.also { id ->
                slidingMenu.setContentFadeEnabled(true)
                slidingMenu.setContentFadeDegree(resources.getFraction(id, 1, 1))
                ResourcesHelper.resolveAttrResourceId(R.attr.menu_sliding_right_fade_color, this)
                    .takeIf { it != 0 }?.let { slidingMenu.setContentFadeColor(resources.getColor(it)) }
            } ?: run { slidingMenu.setContentFadeEnabled(false) }
        if (layerProvider != null) {
            applyViewAboveOffset(if (slidingMenu.isMenuShowing()) 1.0f else 0.0f)
        }
        slidingMenu.setBehindCanvasTransformer { _, percentOpen ->
            if (layerProvider != null)
                applyViewAboveOffset(percentOpen)
        }
    }

    /**
     * onCreate calls this before super.onCreate and before the layout is set, so
     * isStatusBarTransparent and statusBarHeight are known when initViews computes offsets. A
     * transparent status bar sets FULLSCREEN together with FORCE_NOT_FULLSCREEN, then draws the
     * system bar background on API 21+ or uses translucent status on API 19–20. An opaque bar does
     * the same per API level, and on API 19–20 it adds a tint manager. Finally the status-bar
     * icons follow the theme's windowLightStatusBar value.
     */
    @SuppressLint("InlinedApi")
    open fun setSystemBarsMode() {
        systemBarController = SystemBarController.createFor(this)
        isStatusBarTransparent = Build.VERSION.SDK_INT >= 19 &&
                ResourcesHelper.getBooleanFromAttr(R.attr.status_bar_transparent, this)
        statusBarHeight = getStatusBarHeight(resources)
        if (isStatusBarTransparent) {
            with(window) {
                addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
                if (Build.VERSION.SDK_INT >= 21)
                    addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                else
                    addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
            (getActionBarDrawable(this) as? ColorDrawable)?.apply {
                viewAboveStatusColor = color
                statusBarColorSet = true
            }
            statusBarTransparentColored = ResourcesHelper.getBooleanFromAttr(R.attr.status_bar_transparent_colored, this)
        } else if (Build.VERSION.SDK_INT >= 21) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        } else if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            tintManager = initBarTintManager()
        }
        ResourcesHelper.setStatusBarTheme(
            ResourcesHelper.getBooleanFromAttr(android.R.attr.windowLightStatusBar, this),
            this
        )
    }

    /**
     * A blocking import step. It may throw IOException, which abstractImportCache treats like any
     * other failure.
     */
    interface Importer {
        @Throws(IOException::class)
        fun doImport()
    }

    /**
     * Ignored while an import is running. The "import_cache" task is counted under this class's
     * name, the import runs on VkDbScheduler, and success and error both clear the flag and the
     * spinner task. The binding disposes the subscription on ON_DESTROY.
     */
    fun abstractImportCache(importer: Importer) {
        AppLogger.logDebug("import cache call, isImporting = $isImporting")
        if (!isImporting) {
            isImporting = true
            setRefreshing("import_cache", true, this::class.java.name)
            val onImportFinished = {
                isImporting = false
                setRefreshing("import_cache", false, this::class.java.name)
            }
            Completable.fromCallable { importer.doImport() }
                .io(VkDbScheduler.get())
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe({ onImportFinished() }, { throwable ->
                    throwable.printStackTrace()
                    onImportFinished()
                })
        }
    }

    /**
     * The strip over the status bar is repainted only when the theme colors the transparent bar.
     * The window color is used on API 21+, and the tint manager, when present, on API 19–20.
     */
    fun setStatusBarColor(color: Int) {
        if (statusBarTransparentColored) {
            viewAboveStatus.setBackgroundColor(color)
        }
        if (Build.VERSION.SDK_INT >= 21)
            window.statusBarColor = color
        else if (Build.VERSION.SDK_INT >= 19)
            tintManager?.setStatusBarTintColor(color)
    }

    /**
     * The status bar gets the given color darkened by the factor 0.55. The toolbar background is
     * taken once and mutated so that the shared colorFilter does not change other users of the
     * same drawable. The toolbar tint itself comes from colorFilter, not from the color argument.
     */
    fun setActionBarColor(color: Int) {
        setStatusBarColor(ColorUtils.darkenColor(color, 0.55f))

        if (actionBarBackground == null) {
            actionBarBackground = getActionBarDrawable(this)
            actionBarBackground = actionBarBackground!!.mutate()
                ?: actionBarBackground
        }

        actionBarBackground!!.colorFilter = colorFilter

        toolbar!!.setBackgroundDrawable(actionBarBackground)
    }

    /**
     * Starts PlayingService with the action at once when App allows it. Otherwise a ServiceStarter
     * retries after 1500 ms.
     */
    fun sendMessagePlayingServiceForeground(action: String) {
        AppLogger.logInfo("sendMessagePlayingServiceForeground $action")
        val intent = Intent(this, PlayingService::class.java).setAction(action)
        if (App.instance.canRunServices()) {
            startService(intent)
        } else {
            App.handler.postDelayed(ServiceStarter(this, intent), 1500L)
        }
    }

    override fun onOpen() {
        hideKeyboard()
        menuFragment.updateCountPanel()
    }

    /**
     * Routes broadcast-style messages: "sleep" closes the screen, and a plugin change reloads
     * plugins and recreates the activity. The resolved-license message expects
     * App.instance.resolvedLicense to be non-null. Scan progress marks the scanner task, and
     * duplicates are ignored by setRefreshing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessageReceived(messageEvent: MessageBundleBuilder) {
        super.onMessageReceived(messageEvent)
        when (messageEvent.message) {
            "air.stellio.player.action.sleep" -> finish()
            "air.stellio.player.action.reload_image" -> onReloadImage(messageEvent.bundle.getIntegerArrayList("positionList"))
            "air.stellio.player.action.vk_plugin_changed" -> {
                App.pluginController.reload()
                recreate()
            }
            "air.stellio.player.action.TrackChanged" -> onTrackChanged()
            "air.stellio.player.action.license_resolved" -> setResolvedLicense(App.instance.resolvedLicense!!)
            "air.stellio.player.action.scan_progress" -> setRefreshing("scanner", true, this::class.java.name)
            "air.stellio.player.action.check_update" -> checkPlayerAndThemeUpdates(false)
        }
    }

    /**
     * Refreshes the sleep timer dialog only while it is attached to the fragment manager.
     */
    open fun onTrackChanged() {
        if (sleepDialog != null) {
            if (sleepDialog!!.isAdded) {
                sleepDialog!!.refreshState()
            }
        }
    }

    /**
     * Ignores the position list by default and treats the reload as a track change.
     */
    protected open fun onReloadImage(positionList: ArrayList<Int>?) {
        onTrackChanged()
    }

    /**
     * Errors while inflating or initialising views, such as a theme missing an attribute, go to
     * handleThemeLoadError instead of crashing onCreate.
     */
    public override fun onCreate(data: Bundle?) {
        setSystemBarsMode()
        super.onCreate(data)
        try {
            val baseView = layoutInflater.inflate(
                layoutId, null
            )
            setContentView(baseView)
            setBehindLayout(R.layout.sliding_menu)
            initViews(data)
            if (21 <= Build.VERSION.SDK_INT && Build.VERSION_CODES.LOLLIPOP_MR1 >= Build.VERSION.SDK_INT
                || Build.VERSION.SDK_INT == 19 && RomUtils.isTranslucentStatusSupported())
                setStatusBarDrawable()
        } catch (t: Throwable) {
            handleThemeLoadError(t)
        }

    }

    /**
     * Runs the parent's onCreate without this class's system-bar, layout and view setup.
     */
    fun callSuperOnCreate(bundle: Bundle?) {
        super.onCreate(bundle)
    }

    /**
     * actionBarSize is read first because the later margin code uses it. setStyle runs before the
     * refresh header and menu are built, so colors and filters exist for them. EventBus
     * registration comes near the end, after the views that handlers touch have been found.
     */
    open fun initViews(savedInstanceState: Bundle?) {
        actionBarSize = ResourcesHelper.getDimensionPixelSizeFromAttr(android.R.attr.actionBarSize, this)
        contentContainer = findViewById(R.id.content)
        removeMenuButton()
        initToolbar()
        // The palette and filters are always rebuilt. The current color is chosen only on a fresh
        // start when none has been chosen yet, that is when currentColor is 0.
        setStyle(savedInstanceState == null && currentColor == 0, this)
        actionBarShadow = findViewById(R.id.actionBarShadow)
        if (savedInstanceState != null) {
            sleepDialog = supportFragmentManager.findFragmentByTag("SleepDialog") as SleepDialog?
        }
        menuFragment = supportFragmentManager.findFragmentByTag("menuFragment") as MenuFragment
        setRefreshHeader()

        setSlidingMenuProperties()

        powerSaving = App.pref.getBoolean("powersaving", false)
        powerAnimations = App.pref.getBoolean("poweranimations", true)

        keyHandler = VolumeButtonHandler(playerListener, this)
        createBroadcastRec()

        // на устройствах с полупрозрачными барами сдвигаем бар и контент под статус-бар
        if (isStatusBarTransparent) {
            ViewUtils.addTopMargin(toolbar, statusBarHeight)
            ViewUtils.addTopMargin(actionBarShadow, statusBarHeight)
            ViewUtils.setMargins(ptrContainer, top = statusBarHeight)
        }
        addMenuTabletDivider()
        // Restores the spinner for a scan that was already running before this activity was
        // created.
        if (MediaScanner.isScanning) {
            setRefreshing("scanner", true, this::class.java.name)
        }
        EventBus.getDefault().register(this)
        systemBarController?.addView(toolbar, false, true, true, true)

        lightenEnabled = ResourcesHelper.getBooleanFromAttr(R.attr.dialog_behind_lighten, this)
    }

    // скрываем аппаратную кнопку меню для ViewConfiguration, чтобы меню показывалось в баре
    protected fun removeMenuButton() {
        // Any reflection failure is ignored and the configuration is left as it is.
        try {
            val configuration = ViewConfiguration.get(this)
            val declaredField = ViewConfiguration::class.java.getDeclaredField("sHasPermanentMenuKey")
            declaredField.isAccessible = true
            declaredField.setBoolean(configuration, false)
        } catch (e: Exception) {
        }
    }

    /**
     * Keeps the menu for the overflow dialog and adds the always-shown dots item with order 11.
     */
    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        optionsMenu = menu
        menu.add(0, R.id.itemAdditional, 11, R.string.tap_to_options_menu)
            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS).icon =
            ResourcesHelper.getDrawableFromAttr(R.attr.action_bar_dots, this)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (super.onOptionsItemSelected(item)) {
            return true
        }
        when (item.itemId) {
            R.id.itemAdditional -> {
                if (optionsMenu != null) {
                    // Shows the overflow as a dialog anchored top right, built from an invisible
                    // copy of optionsMenu. Its clicks go first to the registered listeners and
                    // then back to this method.
                    ContextMenuDialog.newInstance(
                        supportFragmentManager,
                        PopupMenu.OnMenuItemClickListener { item ->
                            var handled = false
                            for (listener in menuItemClickListeners) {
                                handled = listener.onMenuItemClick(item)
                                if (handled) break
                            }
                            if (handled) true else this@AbsMainActivity.onOptionsItemSelected(item)
                        },
                        ContextMenuDialog.createInvisibleMenu(optionsMenu!!, this),
                        anchoredTopRight = true
                    )
                }
                return true
            }
            R.id.itemEqualizer -> {
                // When the equalizer is already the selected menu entry, the menu is just closed
                // instead of starting a second equalizer screen; settings work the same way below.
                if (menuFragment.selectedItemId != R.id.itemEqualizer) {
                    startActivityWithAnimation(EqualizerActivity::class.java)
                } else {
                    closeMenu()
                }
                return true
            }
            R.id.itemSettings -> {
                if (menuFragment.selectedItemId != R.id.itemSettings) {
                    startActivityWithAnimation(PrefActivity::class.java)
                } else {
                    closeMenu()
                }
                return true
            }
            R.id.itemSleepTimer -> {
                sleepDialog = SleepDialog()
                sleepDialog!!.show(supportFragmentManager, "SleepDialog")
                return true
            }
            else -> return false
        }
    }

    /**
     * Unregisters from EventBus and drops the package receiver registered in onCreate, so no
     * message reaches a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        pullToRefreshAttacher?.destroy()
        EventBus.getDefault().unregister(this)
        packageReceiver?.let {
            unregisterReceiver(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // Keeps the dim overlay above any views added while the activity was paused.
        lightenLayer?.bringToFront()
    }

    /**
     * If storage is not mounted, a toast is shown, and the spinner is stopped only when no other
     * task is counted. The scanner task is marked before checking isScanning, so a repeated call
     * during a scan only keeps the spinner on.
     */
    fun scan(mayRepeatScan: Boolean) {
        AppLogger.logDebug("scan: rescanning, " + MediaScanner.isScanning + ", mayRepeatScan = " + mayRepeatScan)
        if (!FileUtils.isStorageMounted()) {
            ToastManager.showShort(R.string.memory_not_available)
            if (refreshingCount == 0)
                pullToRefreshAttacher?.setRefreshing(false)
            return
        }
        setRefreshing("scanner", true, this::class.java.name)
        if (MediaScanner.isScanning)
            return

        StorageUtils.refreshStorages()
        MediaScanner(mayRepeatScan).scanInBackground()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onScanFinished(message: ScanFinishedEvent) {
        setRefreshing("scanner", false, this::class.java.name)
        AppLogger.logDebug("scan: onScanFinished " + message.recoverable)
        if (message.recoverable) {
            scan(false)
        }
        reloadPlayingList()
    }

    /**
     * The playing list is read again from the library (a changed queue stays as it is) at the
     * playing track; then the open list screen shows the library as it now is.
     */
    fun reloadPlayingList() {
        PlayingService.state.loadQueueSnapshot().io().bindUntilEvent(this, Lifecycle.Event.ON_DESTROY).subscribe({
            PlayingService.audios = it.list
            PlayingService.currentPosition = it.index
            (supportFragmentManager.findFragmentById(R.id.content) as? AbsListFragment<*, *, *>)?.loadData()
        }, { Errors.logError(it) })
    }

    /**
     * Does nothing when no view has focus or the focused view is not attached to a window.
     */
    protected fun hideKeyboard() {
        if (currentFocus != null && currentFocus!!.windowToken != null) {
            val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            manager.hideSoftInputFromWindow(currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * Ads start once the stored session number reaches the remote show_ads_on_session value. With
     * a threshold of 3, session 2 shows none and session 3 creates and loads the controller. No
     * second controller is created while one exists.
     */
    open fun initAdControllerIfNeed() {
        val currentSession = App.pref.getInt("session_num", 0)
        AppLogger.logDebug("ads: init ad controller if need, show_ads_on_session = " +
                remoteConfig.getLong("show_ads_on_session") + " currentSession = " + currentSession)
        if (remoteConfig.getLong("show_ads_on_session") <= currentSession && adController == null) {
            adController = AdController(this)
            adController!!.load()
        }
    }

    fun isActivityStarted(): Boolean {
        return lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }

    /**
     * Destroys the controller and, unless a visibility check reports a banner shown, removes the
     * banner margin from the layout.
     */
    fun disableAds() {
        adController?.destroy()
        adController = null
        if (bannerVisibleCheck == null || !bannerVisibleCheck!!.invoke()) {
            refreshBannerMarginToContent(0)
        }
    }

    /**
     * Stores the license on App. Full access restores the trial state in the menu and turns ads
     * off; any other license adds the trial items.
     */
    open fun setResolvedLicense(resolvedLicense: ResolvedLicense) {
        App.instance.resolvedLicense = resolvedLicense
        if (resolvedLicense.isFullAccess()) {
            menuFragment.restoreTrial()
            disableAds()
        } else {
            menuFragment.addTrialItems()
        }
    }

    override fun setActionBarTitle(title: String?, iconRes: Int, homeAsUp: Boolean) {
        // Tablets never show the home-as-up arrow, because their home button acts as back.
        super.setActionBarTitle(title, iconRes, homeAsUp && !ResourcesHelper.isTablet)
    }

    /**
     * Result of one update check: whether a theme update completed, and the download URL of a
     * newer player build or null.
     */
    class UpdateInfo(var themeUpdated: Boolean, var playerUrl: String?)

    /**
     * The theme package is shortened to the text after its last dot, the theme's id in the
     * versions list, for example "io.stellio.player.skin.jblack" becomes "jblack". The player flag is stored per installed versionCode, so an automatic check
     * offers a given build once, while a manual check always offers it.
     */
    @SuppressLint("CheckResult")
    fun checkPlayerAndThemeUpdates(manualCheck: Boolean) {
        /**
         * The whole check runs inside map on the io scheduler: the theme comparison first, then
         * the player build comparison against the same JSON.
         */
        StellioApi.getThemesJson()
                .map {
                    val result = UpdateInfo(
                        false,
                        null
                    )
                    val packageName = App.pref.getString("cur_theme_package_1", null)
                    if (packageName != null) {
                        val packageNameShort = packageName.substringAfterLast('.')
                        // Looks up the newest theme version in the JSON for this theme id and this
                        // player's versionCode; an update runs only when its parsed code is higher
                        // than the installed one.
                        val packageNewVersion = findThemeVersion(it, packageNameShort, getVersionCode())
                        if (ThemeVersions.parseVersionCode(packageNewVersion) > ThemeVersions.getInstalledVersionCode(packageNameShort)) {
                            // themeUpdated is set in the completion callback of the theme update;
                            // its errors are ignored.
                            updateTheme(packageNameShort, packageNewVersion)
                                    .subscribe({ }, { }, { result.themeUpdated = true })
                        }
                    }
                    // Throws on JSON without response.player, which ends in the error callback
                    // below.
                    val playerJson = JSONObject(it).getJSONObject("response").getJSONObject("player")
                    val versionCode = getVersionCode()
                    //Если проверка ручная или мы еще не проверяли эту версию
                    if ((manualCheck || !App.pref.getBoolean("checked_player_$versionCode", false))
                            && playerJson.getInt("build-number") > versionCode) {
                        //запоминаем ссылку на новую версию плеера
                        result.playerUrl = playerJson.getString("url")
                        //Предотвращаем повторное обновление
                        App.pref.edit().putBoolean("checked_player_$versionCode", true).commit()
                    }
                    result
                }.io()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe({ updateInfo ->
                    if (!updateInfo.playerUrl.isNullOrEmpty()) {
                        val installApkHelper = InstallApkHelper(
                            applicationContext,
                            updateInfo.playerUrl!!
                        )
                        // When the APK is already downloaded, the dialog asks to install it
                        // instead of asking to update.
                        val textRes =
                            if (installApkHelper.isLocalApkReady(true)) R.string.setup_do_you_want else R.string.update_do_you_want
                        val dialog = SureDialog.newInstance("check_player_update", null, 0,
                            ResourcesHelper.getString(R.string.update_check_automatically),
                            getString(textRes), true)
                        dialog.setCallback {
                            try {
                                installApkHelper.downloadAndInstall()
                            } catch (e: Exception) {
                                if (manualCheck)
                                    ToastManager.showShortMessage(Errors.toErrorMessage(e))
                                AppLogger.logException(e)
                            }
                        }
                        // Allows state loss so that a result arriving after onSaveInstanceState
                        // still shows the dialog instead of throwing.
                        supportFragmentManager.beginTransaction().add(dialog, "UpdateSureDialog").commitAllowingStateLoss()
                    } else if (manualCheck && updateInfo.themeUpdated) {
                        ToastManager.showShortMessage(getString(R.string.update_theme_success))
                    }
                }, { throwable ->
                    if (manualCheck)
                        ToastManager.showShortMessage(Errors.toErrorMessage(throwable))
                    AppLogger.logException(throwable)
                })
    }

    /**
     * Keeps a list of task types per caller, and only a real start or stop changes the count. For
     * example, starting "scanner" twice for one caller counts it once. With show false, the list
     * changes but the spinner count does not.
     */
    fun setRefreshing(taskType: String, refreshing: Boolean, caller: String, show: Boolean = true) {
        val old = showRefreshingTasks[caller] ?: ArrayList()
        AppLogger.logDebug("setRefreshing old = " + old + ", refreshing = " + refreshing + ", called = " + caller + ", show = " + show)
        if (refreshing && !old.contains(taskType) || !refreshing && old.contains(taskType)) {
            val increment = if (refreshing) 1 else -1
            if (show)
                updateRefreshingCount(increment)
            if (refreshing)
                old.add(taskType)
            else
                old.remove(taskType)
            showRefreshingTasks[caller] = old
        }
    }

    /**
     * Drops every task of one caller at once and subtracts their number from the count.
     */
    fun resetRefreshing(caller: String) {
        val tasks = showRefreshingTasks[caller]
        if (tasks != null) {
            showRefreshingTasks.remove(caller)
            updateRefreshingCount(-tasks.size)
        }
    }

    /**
     * A negative count is logged as an IllegalStateException and reset to 0. The spinner is on
     * exactly while the count is positive.
     */
    private fun updateRefreshingCount(increment: Int) {
        refreshingCount += increment
        if (refreshingCount < 0) {
            AppLogger.logException(IllegalStateException())
            refreshingCount = 0
            pullToRefreshAttacher?.setRefreshing(false)
        } else if (refreshingCount == 0) {
            pullToRefreshAttacher?.setRefreshing(false)
        } else {
            pullToRefreshAttacher?.setRefreshing(true)
        }
    }

    /**
     * Moves the count by the size difference between two callers' lists; the lists themselves are
     * not changed. For example, an old list of 2 and a new list of 1 give -1.
     */
    fun switchRefreshing(oldName: String, newName: String) {
        val old = showRefreshingTasks[oldName]
        val new = showRefreshingTasks[newName]
        val increment = (new?.size ?: 0) - (old?.size ?: 0)
        AppLogger.logDebug("switchRefreshing oldName = " + oldName + ", newName = " + newName + ", increment = " + increment + ", oldTasks = " + old + ", newTasks = " + new)
        if (increment != 0)
            updateRefreshingCount(increment)
    }

    /**
     * The first call builds the activity-wide overlay as the base of the list. Each call makes the
     * overlays already in the list visible and then appends the new layer.
     */
    fun showLightenLayer(layer: DimOverlay) {
        if (lightenEnabled) {
            if (lightenLayer == null) {
                lightenLayer = DimOverlay(window, R.drawable.lighten_layer_activity)
                lightenLayerList = mutableListOf(lightenLayer!!)
            }
            lightenLayerList.forEach { overlay ->
                overlay.setVisible(true)
            }
            lightenLayerList.add(layer)
        }
    }

    /**
     * Removes the layer and hides the last remaining overlay. For example, [base, A] with A
     * removed hides the base; an empty list hides nothing.
     */
    fun hideLightenLayer(layer: DimOverlay) {
        if (lightenEnabled) {
            lightenLayerList.remove(layer)
            val end = lightenLayerList.size - 1
            if (end >= 0)
                lightenLayerList[end].setVisible(false)
        }
    }

    fun addMenuItemClickListener(listener: PopupMenu.OnMenuItemClickListener) {
        menuItemClickListeners.add(listener)
    }

    fun removeMenuItemClickListener(listener: PopupMenu.OnMenuItemClickListener) {
        menuItemClickListeners.remove(listener)
    }

    fun showShowCase(mode: ShowCaseDialog.ShowCaseMode) {
        showShowCase(mode, 0, false)
    }

    /**
     * Shows only one ShowCaseDialog, found by tag, and closes the menu with animation when it is
     * open.
     */
    open fun showShowCase(mode: ShowCaseDialog.ShowCaseMode, position: Int, fromStart: Boolean) {
        if (supportFragmentManager.findFragmentByTag("ShowCaseDialog") == null)
            BaseDialog.show(supportFragmentManager, "ShowCaseDialog", ShowCaseDialog.newInstance(position, mode, fromStart))
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.showContent(true)
        }
    }

    /**
     * Does nothing before setRefreshHeader has created the attacher; otherwise the fragment
     * becomes the refresh listener and every child of the layout can be pulled.
     */
    fun setupPullToRefresh(listener: AbsListFragment<*, *, *>, layout: PullToRefreshLayout) {
        if (pullToRefreshAttacher != null) {
            pullToRefreshAttacher?.setOnRefreshListener(listener)
            layout.setPullToRefreshAttacher(pullToRefreshAttacher)
            layout.addAllChildrenAsPullable()
        }
    }

    fun startActivityWithAnimation(clazz: Class<*>) {
        // Request code 729 is the one onActivityResult checks to refresh the open list.
        startActivityForResult(Intent(this, clazz), 729)
        overridePendingTransition(R.anim.activity_start_enter, R.anim.activity_start_exit)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // back from the settings, the open list's rows show the track fields chosen there
        if (requestCode == 729) (supportFragmentManager.findFragmentById(R.id.content) as? AbsListFragment<*, *, *>)?.adapter?.notifyDataSetChanged()
    }

    /**
     * Back always goes to onBackPressed. The menu key goes only to handleMenuKey, never to super.
     * Other keys try the volume handler first.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            return true
        }
        return if (keyCode == KeyEvent.KEYCODE_MENU) {
            handleMenuKey()
        } else {
            keyHandler?.onKeyDown(keyCode, event) == true || super.onKeyDown(keyCode, event)
        }
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        // Assumes initViews has created keyHandler; onKeyUp relies on it the same way.
        return keyHandler!!.onKeyPressed(keyCode, event) || super.onKeyLongPress(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return keyHandler!!.onKeyReleased(keyCode, event) || super.onKeyUp(keyCode, event)
    }

    abstract fun addColorFilterListener(listener: ColorFilterListener)

    abstract fun removeColorFilterListener(listener: ColorFilterListener)

    abstract val layoutId: Int

    companion object {
        @Volatile
        var colorFilter: ColorFilter? = null
        @Volatile
        var darkTheme = false
        @Volatile
        private var colors: IntArray? = null
        @Volatile
        private var dimmedColorFilters: List<ColorFilter>? = null
        @Volatile
        private var tintColorFilters: List<ColorFilter>? = null
        /**
         * 0 means no color has been chosen yet, which initViews uses to decide whether setStyle
         * picks the current track's color.
         */
        var currentColor: Int = 0
        @Volatile
        private var filterEdgeSaturation: Float = 0.toFloat()
        @Volatile
        private var filterMinValue: Float = 0.toFloat()
        @Volatile
        private var filterMaxAdditionalValue: Float = 0.toFloat()
        val oldScanTimeKey = "oldscantime6.1.44-unlimited"
        val keySuffix = "_k"
        val bindSuffix = "_bind"
        // Key suffixes of an item's free, purchase and free-until flags in secure preferences
        val LAUNCHER_FREE = "_free"
        val LAUNCHER_PURCHASE_DATA = "_purchase_data"
        val LAUNCHER_FREE_EXPIRATION_DATA = "_free_expiration"
        fun promoSuffix() = "_promo"
        fun codeSuffix() = "_code"
        val listSuffix = "_l"
        val themeAppliedSuffix = "_theme_was_applied"
        /**
         * Distinct request codes, so activity results and permission answers can be told apart.
         */
        val reloadRequestCode = 147
        const val writeStorageRequestCode = 148
        const val readPhoneRequestCode = 149
        const val writePermissionRequestCode = 150
        const val RECORD_REQUEST_CODE = 151
        val drawerOffset = 122
        val statusBarHeightDefault = 23

        /**
         * The filter lists are built from colors entry by entry, so a position selects the same
         * palette slot here as in getColorAt; a negative position (no track queued) takes the
         * first slot.
         */
        fun getDimmedColorFilter(pos: Int): ColorFilter {
             return dimmedColorFilters!![modulo(pos.coerceAtLeast(0), dimmedColorFilters!!.size)]
        }

        /**
         * Same slot choice as getDimmedColorFilter; it throws if setStyle has not built the lists
         * yet.
         */
        fun getTintColorFilter(pos: Int): ColorFilter {
             return tintColorFilters!![modulo(pos.coerceAtLeast(0), tintColorFilters!!.size)]
        }

        /**
         * Swatch holding only the palette color at pos.
         */
        fun createColorSwatch(pos: Int): ColorSwatch {
             return ColorSwatch(null, getColorAt(pos), null)
        }

        /**
         * Kotlin's % keeps the sign of pos. For example, modulo(7, 5) is 2 and modulo(-1, 5) is
         * -1.
         */
        fun modulo(pos: Int, size: Int): Int {
             return pos % size
        }

        fun getColorAt(pos: Int): Int {
             val index = modulo(pos, colors!!.size)
            // A negative index from modulo falls back to color 0.
            return if (index >= 0 && index <= colors!!.lastIndex)
                colors!![index]
            else
                0
        }

        /**
         * darkTheme is true when "averagecolor" is on, unless power saving and power colors are
         * both on. With darkTheme the theme's default colors form the palette; otherwise the
         * palette is the single color saved in "intColor". The fallback is the first default
         * color, or a fixed blue when the theme defines none. Each palette entry gets a multiply
         * filter darkened by the factor 0.7 and a tint filter at the same index.
         */
        fun setStyle(isNotificationSet: Boolean, themeableActivity: ThemedActivity) {
            val averageColor = App.pref.getBoolean("averagecolor", true)
            darkTheme = averageColor && (!App.pref.getBoolean("powersaving", false) ||
                    !App.pref.getBoolean("powercolors", true))
            val defaultColors = ResourcesHelper.getIntArrayFromAttr(R.attr.default_colors, themeableActivity)
            if (darkTheme)
                colors = defaultColors
            else
                colors = intArrayOf(App.pref.getInt("intColor", defaultColors?.getOrNull(0) ?: 0xFF5C88F7.toInt()))

            dimmedColorFilters = colors?.map { color -> ColorUtils.createMultiplyFilter(ColorUtils.darkenColor(color, 0.7f)) }
            tintColorFilters = colors?.map { color -> ColorUtils.createTintFilter(color) }
            // Picks the color and tint for the current track's position, treating no track (a
            // negative position) as position 0.
            if (isNotificationSet) {
                val position = PlayingService.currentPosition.coerceAtLeast(0)
                currentColor = getColorAt(position)
                colorFilter = getTintColorFilter(position)
            }

            // Stores the theme's limits for getColorFromBitmap; they stay 0 until setStyle has run
            // once.
            filterEdgeSaturation = ResourcesHelper.getFloatFromAttr(R.attr.filter_edge_saturation, themeableActivity)
            filterMaxAdditionalValue =
                ResourcesHelper.getFloatFromAttr(R.attr.filter_max_additional_value, themeableActivity)
            filterMinValue = ResourcesHelper.getFloatFromAttr(R.attr.filter_min_value, themeableActivity)
        }

        fun getColorFromBitmap(bitmap: Bitmap): Int {
            return ColorUtils.deriveColorFromBitmap(bitmap, filterEdgeSaturation, filterMaxAdditionalValue, filterMinValue)
        }

        fun findActionBarContainer(activity: Activity): View {
             // Finds the framework's action_bar_container by resource name.
             return activity.window.decorView.findViewById(activity.resources.getIdentifier("action_bar_container", "id", "android"))
        }

        fun getActionBarDrawable(activity: Activity): Drawable {
             // Falls back to a plain ColorDrawable of action_bar_background when the theme has no
             // list_action_bar drawable.
             val actionBarDrawable = ResourcesHelper.getDrawableFromAttr(R.attr.list_action_bar, activity)
            return actionBarDrawable
                    ?: ColorDrawable(ResourcesHelper.getColorValueFromAttr(R.attr.action_bar_background, activity))
        }

        /**
         * Uses the platform's status_bar_height dimension. A missing id or a non-positive size
         * gives the 35 dp default.
         */
        fun getStatusBarHeight(resources: Resources): Int {
             val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            var result = 0
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId)
            }
            if (result <= 0) {
                result = defaultStatusBarHeight
            }
            return result
        }

        val defaultStatusBarHeight: Int
            get() = ResourcesHelper.dpToPx(35)

        /**
         * newVisibility 0 is View.VISIBLE. Showing fades each child from its current alpha to 1,
         * and hiding fades from 1 to 0. Children already at the target are skipped, and all the
         * fades run together for 200 ms, or are set at once when animate is false.
         */
        fun animateChildrenAlpha(
            newVisibility: Int,
            animate: Boolean,
            viewGroup: ViewGroup
        ) {
            val duration = 200
            val length = viewGroup.childCount
            val animators = if (animate) ArrayList<Animator>() else null
            for (i in 0 until length) {
                val child = viewGroup.getChildAt(i)
                val fromAlpha = if (newVisibility == 0) child.alpha else 1f
                val toAlpha = if (newVisibility == 0) 1f else 0f
                if (child.alpha != toAlpha) {
                    if (animate) {
                        animators!!.add(ObjectAnimator.ofFloat(child, "alpha", fromAlpha, toAlpha))
                    } else {
                        child.alpha = toAlpha
                    }
                }
            }
            if (animate && animators!!.size > 0) {
                val animatorSet = AnimatorSet()
                animatorSet.playTogether(animators)
                animatorSet.duration = duration.toLong()
                animatorSet.start()
            }
        }

        /**
         * Removes duplicate strings. The order of the result follows the HashSet, not the order of
         * the arguments.
         */
        fun toUniqueArray(vararg strings: String): Array<String> {
            val set = HashSet<String>(strings.size)
            set.addAll(strings)
            return set.toTypedArray()
        }
    }
}
