/*
 * Builds and runs the sliding side menu. Plugin-supplied MenuPanel pages sit in a ViewPager, with
 * fixed settings, equalizer and store items below them, plus an optional trial banner and an
 * optional play-count panel. initView reads theme flags, gets menuComponents from the plugin
 * controller, builds each panel's view, attaches the tab panels and then picks the starting item.
 * Clicks go through onClick, which either starts another activity or calls selectItem, and
 * selectMenuItem marks the choice in every panel and moves the pager through selectTab.
 * currentTab, lastTabId and the "slidingmenu_last_tab_id" preference link setCurrentTab, selectTab
 * and selectMenuItem, and colors are reapplied each time the host activity reports a new color
 * filter.
 */
package air.stellio.player.Fragments

import air.stellio.player.AbsMainActivity
import air.stellio.player.Activities.BuyActivity
import air.stellio.player.Activities.EqualizerActivity
import air.stellio.player.Activities.PrefActivity
import air.stellio.player.Activities.StoreActivity
import air.stellio.player.Activities.ShowCaseDialog
import air.stellio.player.Activities.ThemedActivity
import air.stellio.player.App
import air.stellio.player.Datas.applySchedulers
import air.stellio.player.Datas.enums.ResolvedLicense
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Helpers.Analytics.AnalyticEvents
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.Monetization
import air.stellio.player.Helpers.SystemBarController
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.Utils.ColorUtils
import air.stellio.player.Utils.IntentUtils
import air.stellio.player.Utils.MediaUtils
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Views.Compound.CompoundMenuItem
import air.stellio.player.menu.LocalPlugin
import air.stellio.player.menu.MenuPanel
import air.stellio.player.vk.data.VkAccount

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.ColorFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

class MenuFragment : BaseFragment(),
        AbsMainActivity.ColorFilterListener,
        ViewPager.OnPageChangeListener {

    /**
     * Holds the highlightStore value from monetization when it differs from the saved one.
     * markStoreIndicatorClicked saves it, or starts a new request if it is still null.
     */
    private var storeIndicatorId: Int? = null
    /**
     * Set after the first handleStoreIndicator call, so later resumes only refresh the dot and do
     * not request monetization again.
     */
    private var storeIndicatorShown = false
    /**
     * Guards addTrialItems and restoreTrial against adding or removing twice. It also makes
     * updatePadding use the full padding instead of half.
     */
    private var trialAdded = false

    /**
     * Null until the first setAdditionalHidden call, so that first call always applies; later
     * calls with an unchanged value do nothing.
     */
    private var lastAdditionalHidden: Boolean? = null
    private var topPanelBackground: View? = null
    private var menuBackground: View? = null

    private lateinit var layerDim: View
    private lateinit var mTabPanelBackground: View

    /**
     * Starts at -1 so the first selectTab with any real page index gets past the same-page check.
     */
    private var lastTabId: Int = -1
    /**
     * Tab-panel state rather than the pager page. 0 makes selectTab do nothing, 2 shows the dim
     * layer, and 1 or 2 force page 0.
     */
    var currentTab: Int = 0
        private set
    private var tabPanelAttached = false

    private lateinit var menuPagerAdapter: MenuPagerAdapter

    private var countPanel: View? = null

    private var trialView: View? = null
    private var contentLayout: LinearLayout? = null

    /**
     * One panel per plugin, in pager order. A panel's index here is its pager position and the
     * value stored under "slidingmenu_last_tab_id".
     */
    var menuComponents: List<MenuPanel> = ArrayList()
        private set

    /**
     * Last padding applied to the panels and contentLayout. Null forces the first updatePadding
     * call to apply.
     */
    private var lastPadding: Int? = null

    /**
     * Saved under "item" in onSaveInstanceState and restored first in initView.
     */
    var selectedItemId: Int = 0
        private set

    var itemsBackgroundColored: Boolean = false
        private set
    var itemsColored: Boolean = false
        private set
    var iconsUnselectedColored: Boolean = false
        private set
    /**
     * Theme fraction used to darken the accent color. At 0, highlightItemColor uses the current
     * color and filter unchanged.
     */
    private var colorDarkerPercent: Float = 0f

    lateinit var topPanel : LinearLayout
    private lateinit var viewAboveStatus: FrameLayout
    private lateinit var sidebar: RelativeLayout
    private lateinit var viewPager: ViewPager
    private lateinit var compoundSettings: CompoundMenuItem
    private lateinit var additionalMenuItems: ViewGroup
    private lateinit var compoundEqualizer: CompoundMenuItem
    private lateinit var compoundStore: CompoundMenuItem

    private lateinit var itemShop: View
    private lateinit var itemShopDot: View

    /**
     * Runs postDelayedSelect. onDestroyView clears its callbacks so a pending selection cannot
     * touch views that are gone.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if absMainActivity is null when the fragment is created.
        val activity = absMainActivity!!
        activity.addColorFilterListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Leaves the trial items alone while the license is not yet resolved. Locked adds them;
        // any other resolved value removes them.
        val license = App.instance.resolvedLicense ?: return
        if (license == ResolvedLicense.Locked) {
            addTrialItems()
        } else {
            restoreTrial()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        handler.removeCallbacksAndMessages(null)
        absMainActivity?.removeColorFilterListener(this)
    }

    /**
     * Records and highlights the id, then finds the panel that owns it. If no panel owns it, the
     * method stops after highlighting and tracks no analytics. A long click shows the start-up
     * list showcase instead of opening the item's fragment.
     */
    fun selectItem(id: Int, longClick: Boolean) {
        selectedItemId = id
        selectMenuItem(id)
        val component = findComponentWithItem(id) ?: return
        val fragmentItem = component.getPanel(id)

        mainActivity!!.adController?.setBannerVisibleCheck(0)

        if (longClick) {
            mainActivity!!.showShowCase(ShowCaseDialog.ShowCaseMode.StartUpList)
        } else {
            mainActivity!!.selectPluginItem(fragmentItem.fragment, false, true, true)
            mainActivity!!.marketingDialogManager.showPendingDialog()
        }

        App.analyticManager.trackItemClick(fragmentItem.itemName)
    }

    /**
     * Re-highlights the menu id the state's plugin panel reports for this state. It does so only
     * when that id differs from the panel's main menu id, or when force or isQueueModified is set.
     * Example: if both ids are equal and neither flag is set, the selection is left as it is.
     */
    fun selectMenuItemByState(state: AbsState<*>, force: Boolean) {
        AppLogger.logDebug("#QueueShuffle selectMenuItemByState: $state")
        val component = menuComponents.firstOrNull {
            it.pluginName == state.pluginId
        }
        val prevMenuId = component?.getStateMenuId(state)

        // A non-null prevMenuId can only come from a non-null component, so the !! cannot fail
        // here.
        if (prevMenuId != null && (prevMenuId != component!!.getMenuId() || force || state.isQueueModified)) {
            selectedItemId = prevMenuId
            selectMenuItem(prevMenuId)
        }
    }

    /**
     * True only when a panel exists for the state's plugin and that panel's menu id equals the
     * selected item.
     */
    fun isStateSelected(state: AbsState<*>): Boolean {
        val component = menuComponents.firstOrNull {
            it.pluginName == state.pluginId
        }
        return component != null && component.getMenuId() == selectedItemId
    }

    /**
     * Returns before initView has filled menuComponents. The local select colors the title and
     * icon of the item matching id and clears the others. It tints the background only when both
     * the background-colored and unselected-icons-colored theme flags are set.
     */
    private fun selectMenuItem(id: Int) {
        if (menuComponents.isEmpty()) return
        fun CompoundMenuItem.select(itemId: Int) {
            if (itemsColored) {
                if (id == itemId) {
                    highlightItemColor(this)
                } else {
                    setTitleItemColor(null)
                    setImageItemColor(null)
                }
            }

            if (itemsBackgroundColored && iconsUnselectedColored) {
                val drawable = background
                drawable.setColorFilter(if (id == itemId) AbsMainActivity.colorFilter else null)
            }

            isSelected = id == itemId
        }
        // Only panels whose scrollView has been built handle the selection.
        menuComponents.forEach {
            if (it.scrollView != null) {
                it.selectMenuItem(id)
            }
        }
        compoundEqualizer.select(R.id.menuEqualizer)
        compoundSettings.select(R.id.menuSettings)
        // Settings, equalizer and store belong to no panel, so the pager returns to the last page
        // saved in preferences.
        if (id == R.id.menuSettings
                || id == R.id.menuEqualizer
                || id == R.id.menuStore) {
            selectTab(App.pref.getInt("slidingmenu_last_tab_id", 0))
            return
        }

        // Otherwise the first panel holding the id becomes the current page; if none holds it, the
        // page stays put.
        for (i in menuComponents.indices) {
            if (menuComponents[i].findMenuItem(id) != null) {
                selectTab(i)
                break
            }
        }
    }

    /**
     * Needs every panel's scrollView to exist. Otherwise it does nothing and leaves trialAdded
     * false, so a later call can try again. updateTabsLayout then recomputes padding, which is
     * full while the trial is shown.
     */
    fun addTrialItems() {
        if (trialAdded || isStale || menuComponents.isEmpty()) return
        if (menuComponents.any { it.scrollView == null }) return
        menuComponents.forEach { it.addTrialView(context!!) }
        addTrialView(context!!)
        trialAdded = true
        updateTabsLayout()
    }

    /**
     * Undoes addTrialItems, touching only panels with a built scrollView, then recomputes the
     * layout with half padding.
     */
    fun restoreTrial() {
        if (!trialAdded || isStale) return
        menuComponents.forEach {
            if (it.scrollView != null) {
                it.removeTrialView()
            }
        }
        removeTrialView()
        trialAdded = false
        updateTabsLayout()
    }

    override val layoutId: Int get() = R.layout.menu

    /**
     * Order matters here. Theme flags are read before any coloring. menuComponents is set before
     * the adapter and attachTabPanel use it, and the starting item is chosen last. That item comes
     * from saved state first, then from the host activity's type, then from the active plugin's
     * first item.
     */
    override fun initView(view: View, savedInstanceState: Bundle?) {
        val fragmentActivity = activity ?: return

        setupAdditionalItems(view)

        // These four theme attributes decide how selectMenuItem, onColorFilterChanged and
        // highlightItemColor color items and backgrounds.
        itemsColored = ResourcesHelper.getBooleanFromAttr(R.attr.menu_sliding_items_colored, context!!)
        itemsBackgroundColored = ResourcesHelper.getBooleanFromAttr(R.attr.menu_sliding_items_background_colored, context!!)
        iconsUnselectedColored = ResourcesHelper.getBooleanFromAttr(R.attr.menu_sliding_items_icons_unselected_colored, context!!)
        colorDarkerPercent = ResourcesHelper.getFloatFromAttr(R.attr.menu_sliding_colored_darker_percent, context!!)
        // The background views are kept only when the theme asks for them to be tinted; otherwise
        // they stay null and are skipped.
        if (ResourcesHelper.getBooleanFromAttr(R.attr.menu_sliding_background_colored, context!!)) {
            menuBackground = view.findViewById(R.id.menuBackground)
        }
        if (ResourcesHelper.getBooleanFromAttr(R.attr.menu_sliding_top_panel_background_colored, context!!)) {
            topPanelBackground = view.findViewById(R.id.menuTopPanelBackground)
        }
        layerDim = view.findViewById(R.id.layerDim)
        // Tapping the dim layer, which is visible only in tab 2, leaves the VK promo tab.
        layerDim.setOnClickListener { dismissVkPromo() }
        sidebar = view.findViewById(R.id.sidebar)
        topPanel = view.findViewById(R.id.topPanel)

        itemShop = view.findViewById<View>(R.id.itemShop).also {
            it.setOnClickListener {
                startActivity(Intent(App.instance, StoreActivity::class.java))
                markStoreIndicatorClicked()
            }
        }
        // The count panel takes the top slot. A status-bar spacer is added only when there is no
        // count panel and the status bar is transparent.
        if (ResourcesHelper.getBooleanFromAttr(R.attr.menu_count_layout_show, fragmentActivity)) {
            addCountPanel()
        } else {
            if (absMainActivity!!.isStatusBarTransparent) {
                addStatusBarView()
            }
        }

        menuComponents = App.pluginController.getMenuItems(this)

        viewPager = view.findViewById(R.id.viewPager)
        viewPager.setOnPageChangeListener(this)

        val absMainActivity = absMainActivity!!
        val systemBarController = absMainActivity.systemBarController
        // The sidebar is padded on the right and the menu body on the left, and neither is padded
        // at the bottom.
        systemBarController?.addContents(
                listOfNotNull(
                        SystemBarController.createContent(
                                sidebar,
                                pleft = false,
                                pright = true,
                                pbottom = false
                        ),
                        SystemBarController.createContent(
                                view.findViewById<View>(R.id.menuWithoutBackground),
                                pleft = true,
                                pright = false,
                                pbottom = false
                        )
                ),
                1
        )

        val inflater = LayoutInflater.from(activity)

        // Each panel inflates the layout id returned by getSelectedIndex and builds its views into
        // it. Its item clicks go to onClick.
        menuComponents.forEach {
            val layout = inflater.inflate(it.getSelectedIndex(), viewPager, false)

            it.buildView(layout, fragmentActivity)
            it.setOnItemClickListener(::onClick)
        }
        // The adapter takes each panel's scrollView with !!, so it is created only after buildView
        // above has run for every panel.
        menuPagerAdapter = MenuPagerAdapter(menuComponents)
        viewPager.adapter = menuPagerAdapter

        // attachTabPanel ends with a forced setCurrentTab, which needs menuPagerAdapter to be set
        // already.
        attachTabPanel(sidebar)

        updateTabsLayout()

        absMainActivity!!.addColorFilterListener(this)

        onColorFilterChanged(AbsMainActivity.colorFilter)
        selectedItemId = when {
            savedInstanceState != null -> savedInstanceState.getInt("item", 0)
            absMainActivity is PrefActivity -> R.id.menuSettings
            absMainActivity is EqualizerActivity -> R.id.menuEqualizer
            else -> findCurrentItemId()
        }

        selectMenuItem(selectedItemId)
    }

    /**
     * Builds the block at the bottom of the menu. The order of the addView calls sets the order on
     * screen: contentLayout (which later holds the trial view), then settings, store and
     * equalizer. Layouts for settings and equalizer come from theme attributes.
     */
    private fun setupAdditionalItems(localView: View) {
        contentLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
            gravity = Gravity.BOTTOM
        }

        additionalMenuItems = localView.findViewById<ViewGroup>(R.id.additionalMenuItems).apply {
            clipChildren = false
            clipToPadding = false
        }.also {
            val params = it.layoutParams as RelativeLayout.LayoutParams
            // Lifts the block 18dp above the bottom of its RelativeLayout parent.
            params.bottomMargin = ResourcesHelper.dpToPx(18)
            it.layoutParams = params
        }

        compoundSettings = LayoutInflater.from(context).inflate(ResourcesHelper.resolveAttrResourceId(R.attr.menu_item_settings_layout, context!!), additionalMenuItems, false) as CompoundMenuItem

        compoundEqualizer = LayoutInflater.from(context).inflate(ResourcesHelper.resolveAttrResourceId(R.attr.menu_item_equalizer_layout, context!!), additionalMenuItems, false) as CompoundMenuItem

        val linearStore = LayoutInflater.from(context).inflate(R.layout.item_menu_store, additionalMenuItems, false)
        compoundStore = linearStore.findViewById<CompoundMenuItem>(R.id.itemShopMenu)
        itemShopDot = linearStore.findViewById(R.id.itemShopDot)

        compoundSettings.setOnClickListener { onClick(compoundSettings, R.id.menuSettings) }
        compoundEqualizer.setOnClickListener { onClick(compoundEqualizer, R.id.menuEqualizer) }
        compoundStore.setOnClickListener { onClick(compoundStore, R.id.menuStore) }

        additionalMenuItems.addView(contentLayout)
        additionalMenuItems.addView(compoundSettings)
        additionalMenuItems.addView(linearStore)
        additionalMenuItems.addView(compoundEqualizer)
    }

    /**
     * Adds a spacer exactly as tall as the status bar at the top of topPanel, using the theme's
     * status-bar background.
     */
    private fun addStatusBarView() {
        viewAboveStatus = FrameLayout(activity!!)

        val mainActivity = absMainActivity!!
        val statusBarHeight = mainActivity.statusBarHeight
        viewAboveStatus.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight)
        viewAboveStatus.setBackgroundResource(ResourcesHelper.resolveAttrResourceId(R.attr.menu_sliding_statusbar_background, context!!))
        topPanel.addView(viewAboveStatus, 0)
    }

    /**
     * Requests monetization data until ON_DESTROY and sends errors to ErrorLogger. With
     * shouldSaveId set, it only saves highlightStore as the seen id. Otherwise it compares against
     * the saved id. Example: saved 3 and received 4 gives storeIndicatorId = 4, clears the clicked
     * flag and shows the dot; receiving 3 changes nothing.
     */
    @SuppressLint("CheckResult")
    private fun subscribeStoreIndicator(shouldSaveId: Boolean) {
        Monetization.instance.requestMonetization()
                .applySchedulers()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe(
                        {
                            if (shouldSaveId) {
                                App.pref
                                        .edit()
                                        .putInt("slidingmenu_store_indicator_id", it.highlightStore)
                                        .apply()
                            } else {
                                val prevId = App.pref
                                        .getInt("slidingmenu_store_indicator_id", 0)
                                if (prevId != it.highlightStore) {
                                    storeIndicatorId = it.highlightStore
                                    App.pref
                                            .edit()
                                            .putBoolean("slidingmenu_store_indicator_clicked", false)
                                            .apply()
                                    updateStoreIndicatorState(true)
                                }
                            }
                        },
                        ErrorLogger
                )
    }

    /**
     * The store item always opens StoreActivity and clears the dot. Outside MainActivity every
     * tapped item is highlighted at once. Inside MainActivity only equalizer and settings are;
     * other items are highlighted through selectItem.
     */
    fun onClick(v: View, itemId: Int) {
        if (itemId == R.id.menuStore) {
            startActivity(Intent(App.instance, StoreActivity::class.java))
            markStoreIndicatorClicked()
            App.analyticManager.trackItemClick("store")
            return
        }
        val activity = absMainActivity!!
        val isMainActivity = activity is MainActivity

        if ((!isMainActivity
                        || (itemId == R.id.menuEqualizer || itemId == R.id.menuSettings))
                && selectedItemId != itemId) {
            selectMenuItem(itemId)
        }
        // selectMenuItem does not change selectedItemId, so these checks compare against the item
        // chosen before the tap. Example: in EqualizerActivity, initView set menuEqualizer, so
        // tapping equalizer only closes the menu.
        if (!isMainActivity) {
            when (itemId) {
                R.id.menuEqualizer -> {
                    if (selectedItemId != R.id.menuEqualizer) {
                        activity.startActivityWithAnimation(EqualizerActivity::class.java)
                        postDelayedSelect()
                    } else {
                        activity.closeMenu(true)
                    }
                    App.analyticManager.trackItemClick("equalizer")
                }
                R.id.menuSettings -> {
                    if (selectedItemId != R.id.menuSettings) {
                        activity.startActivityWithAnimation(PrefActivity::class.java)
                        postDelayedSelect()
                    } else {
                        activity.closeMenu(true)
                    }
                    App.analyticManager.trackItemClick("settings")
                }
                else -> {
                    // Other items bring MainActivity to the front with the item id and a menu-item
                    // action, and leave selection to it.
                    val intent = Intent(activity, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            .putExtra("itemId", itemId)
                    intent.action = "air.stellio.player.action.menu_item"
                    activity.startActivity(intent)
                    activity.overridePendingTransition(R.anim.activity_end_enter, R.anim.activity_end_exit)
                }
            }
        } else {
            // In MainActivity, equalizer and settings always open their activity.
            // postDelayedSelect then re-highlights the unchanged selectedItemId, so the item that
            // was selected before the tap is shown again.
            when (itemId) {
                R.id.menuEqualizer -> {
                    activity.startActivityWithAnimation(EqualizerActivity::class.java)
                    postDelayedSelect()
                    App.analyticManager.trackItemClick("equalizer")
                }
                R.id.menuSettings -> {
                    activity.startActivityWithAnimation(PrefActivity::class.java)
                    postDelayedSelect()
                    App.analyticManager.trackItemClick("settings")
                }
                else -> {
                    selectItem(itemId, false)
                }
            }
        }
    }

    /** Brings the menu up to date when a screen it opened returns (settings may change it). */
    fun refresh() {
        updateTabsLayout()
        updateCountPanel()
    }

    /**
     * Hides the bottom block and applies half or full padding first, then measures once the pager
     * has been laid out. Example: a pager 800px tall whose tallest page is 900px does not fit. The
     * bottom block stays hidden, and padding drops to 0 when "menuitems_check" is set.
     */
    fun updateTabsLayout() {
        if (menuComponents.isEmpty()) return
        setAdditionalHidden(true)
        updatePadding(false)
        viewPager.post {
            // Tallest page decides whether the pager can show everything without scrolling
            var maxHeight = 0
            menuComponents.forEach {
                // Panels without a built scrollView count as height 0.
                val height = it.scrollView?.height ?: 0
                if (maxHeight < height) {
                    maxHeight = height
                }
            }
            val contentFits = viewPager.height >= maxHeight
            val menuItemsCheck = App.pref.getBoolean("menuitems_check", false)
            updatePadding(menuItemsCheck, contentFits)
            setAdditionalHidden(!contentFits || menuItemsCheck)
        }
    }

    /**
     * Returns the first panel that holds the item, or null when none does.
     */
    private fun findComponentWithItem(itemId: Int): MenuPanel? {
        return menuComponents.firstOrNull {
            it.findMenuItem(itemId) != null
        }
    }

    /**
     * Fills the counts before inserting the panel at index 0 of topPanel, ahead of anything
     * already there.
     */
    private fun addCountPanel() {
        countPanel = LayoutInflater.from(activity)
                .inflate(R.layout.menu_count_panel, topPanel, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PlaybackFragment.applyElevation(countPanel!!)
        }

        updateCountPanel()

        topPanel.addView(countPanel, 0)
    }

    /**
     * After 1200 ms, closes the menu on phones only and re-marks selectedItemId. The isStale check
     * skips this once the fragment is stale.
     */
    private fun postDelayedSelect() {
        handler.postDelayed({
            if (isStale) return@postDelayed
            if (!ResourcesHelper.isTablet)
                absMainActivity!!.closeMenu(false)
            selectMenuItem(selectedItemId)
        }, 1200)
    }

    /**
     * Height and background come from theme attributes. A tap opens BuyActivity with source "menu"
     * and no item name, so no banner analytics event is sent.
     */
    fun setupTrialView(linearTrial: View) {
        linearTrial.layoutParams.height = ResourcesHelper.getDimensionPixelSizeFromAttr(R.attr.menu_trial_height, context!!)
        linearTrial.setBackgroundResource(ResourcesHelper.resolveAttrResourceId(R.attr.menu_trial_background, context!!))
        linearTrial.setOnClickListener {
            openTarget(
                    null,
                    "menu",
                    BuyActivity::class.java
            )
        }
    }

    /**
     * Safe to call when no trial view exists, because both contentLayout and trialView are handled
     * as nullable.
     */
    private fun removeTrialView() {
        contentLayout?.removeView(trialView)
        trialView = null
    }

    /**
     * Takes the active plugin's first item, or else the first item of the first panel. The
     * fallback indexes menuComponents[0], so at least one panel with at least one item must exist.
     */
    private fun findCurrentItemId(): Int {
        val pluginId = AbsState.getActivePluginId()
        return menuComponents.firstOrNull {
            it.pluginName == pluginId
        }?.menuItems?.get(0)?.id ?: menuComponents[0].menuItems[0].id
    }

    /**
     * Does nothing when no panel has this plugin id.
     */
    fun selectPlugin(pluginId: String) {
        menuComponents.firstOrNull {
            it.pluginName == pluginId
        }?.let {
            selectedItemId = it.menuItems[0].id
            selectMenuItem(selectedItemId)
        }
    }

    /**
     * Inflated against additionalMenuItems for its layout params, but added to contentLayout, the
     * first child of the bottom block.
     */
    private fun addTrialView(context: Context) {
        trialView = LayoutInflater.from(context).inflate(R.layout.menu_trial, additionalMenuItems, false)
        setupTrialView(trialView!!)
        contentLayout?.addView(trialView)
    }

    /**
     * Does nothing without a count panel. Both totals are read from preferences, with 0 as the
     * default.
     */
    fun updateCountPanel() {
        val countPanel = countPanel ?: return
        val textTracks = countPanel.findViewById<TextView>(R.id.textTotalTracks)
        val textHours = countPanel.findViewById<TextView>(R.id.textTotalHours)

        val totalTracks =
                App.pref.getLong("songs_played", 0)
        val totalHours =
                App.pref.getLong("songs_seconds_played", 0)

        // Groups the digits by three, separated with spaces
        val sb = StringBuilder()
        val s = totalTracks.toString()

        // Copies the digits from last to first, adding a space after every third one, then
        // reverses the result. Example: 1234567 becomes "765 432 1", then "1 234 567". For 123456
        // the reversed text starts with a space, which trim removes.
        s.forEachIndexed { i, _ ->
            sb.append(s[s.length - i - 1])
            if ((i + 1) % 3 == 0) {
                sb.append(" ")
            }
        }
        sb.reverse()
        textTracks.text = sb.toString().trim()
        textHours.text = MediaUtils.formatDuration(totalHours, false)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the store dot reflects the preferences as they are now.
        handleStoreIndicator()
    }

    /**
     * True when the panel that owns the selected item is the local plugin's.
     */
    fun isPlayerTabSelected(): Boolean {
        return findComponentWithItem(selectedItemId)?.pluginName == LocalPlugin.pluginId
    }

    /**
     * If the store was never clicked, the dot is shown. If it was clicked, the first call for this
     * fragment asks monetization whether a new highlight id has arrived, and later calls just hide
     * the dot.
     */
    private fun handleStoreIndicator() {
        if (App.pref.getBoolean("slidingmenu_store_indicator_clicked", false)) {
            if (!storeIndicatorShown) {
                subscribeStoreIndicator(false)
            } else {
                updateStoreIndicatorState(false)
            }
        } else {
            updateStoreIndicatorState(true)
        }
        storeIndicatorShown = true
    }

    /**
     * Saves the clicked flag and hides the dot. It then saves the known highlight id, or requests
     * one and saves that when none is known yet.
     */
    fun markStoreIndicatorClicked() {
        App.pref.edit()
                .putBoolean("slidingmenu_store_indicator_clicked", true)
                .apply()
        updateStoreIndicatorState(false)
        storeIndicatorId?.let {
            App.pref
                    .edit()
                    .putInt("slidingmenu_store_indicator_id", it)
                    .apply()
        } ?: subscribeStoreIndicator(true)
    }

    /**
     * Updates both the menu's store dots and the activity's own store indicator.
     */
    private fun updateStoreIndicatorState(shown: Boolean) {
        updateShopState(shown)

        absMainActivity!!.setStoreIndicator(shown = shown)
    }

    private fun updateShopState(shown: Boolean) {
        itemShop.isActivated = shown
        itemShopDot.visibility = if (shown) View.VISIBLE else View.GONE
        menuComponents.forEach {
            it.itemShopDot.visibility = if (shown) View.VISIBLE else View.GONE
        }
    }

    /**
     * Passes the hidden value unchanged to each panel's setAdditionalVisible and shows or hides
     * the bottom block, only when the value changes.
     */
    private fun setAdditionalHidden(hidden: Boolean) {
        val last = lastAdditionalHidden
        if (last == null || last != hidden) {
            menuComponents.forEach {
                it.setAdditionalVisible(hidden)
            }
            additionalMenuItems.visibility = if (hidden) View.GONE else View.VISIBLE
            lastAdditionalHidden = hidden
        }
    }

    /**
     * Padding is 0 when noPadding is set, or when "menuitems_check" is on and the content is not
     * known to fit. Otherwise it is full with the trial view and half without it. Half uses
     * integer division, e.g. 45px gives 22px.
     */
    private fun updatePadding(menuItemsCheck: Boolean = App.pref.getBoolean("menuitems_check", false),
                              contentFits: Boolean? = null,
                              noPadding: Boolean = false) {
        val size = when {
            menuItemsCheck && contentFits != true || noPadding -> 0
            trialAdded -> menuPaddingPx
            else -> menuPaddingPx / 2
        }
        // Skipped when the computed size equals the last one applied, which avoids relayout on
        // repeated calls.
        if (lastPadding == null || lastPadding != size) {
            menuComponents.forEach {
                if (it.scrollView != null) {
                    it.setSpacePadding(size)
                }
            }
            contentLayout?.setPadding(0, size, 0, size)
            lastPadding = size
        }
    }

    /**
     * The adapter is notified even before the tab panel is attached. Tabs 1 and 2 force page 0.
     * Tab 3 returns to page 1 and relays out only when coming from 1 or 2. Every panel is told the
     * new index.
     */
    fun setCurrentTab(tabIndex: Int, force: Boolean = false) {
        if (tabIndex != currentTab || force) {
            val prevIndex = currentTab
            currentTab = tabIndex
            menuPagerAdapter.notifyDataSetChanged()
            if (!tabPanelAttached) return

            mTabPanelBackground.isActivated = tabIndex != 0
            layerDim.visibility = if (tabIndex == 2) View.VISIBLE else View.GONE

            when (tabIndex) {
                1, 2 -> {
                    selectTab(0)
                }
                3 -> {
                    if (prevIndex == 1 || prevIndex == 2) {
                        selectTab(1)
                        updateTabsLayout()
                    } else {
                        applyColorFilter(AbsMainActivity.currentColor)
                    }
                }
                else -> {
                    applyColorFilter(AbsMainActivity.currentColor)
                }
            }

            menuComponents.forEach {
                it.onItemSelected(tabIndex)
            }
        }
    }

    /**
     * Does nothing while currentTab is 0 or when the page is already the current one. Otherwise it
     * saves the page, enables only that panel's menu, recolors and moves the pager.
     */
    fun selectTab(pos: Int) {
        if (currentTab == 0 || lastTabId == pos) return

        App.pref
                .edit()
                .putInt("slidingmenu_last_tab_id", pos)
                .apply()

        menuComponents.forEachIndexed { index, component ->
            component.setMenuEnabled(index == pos)
        }

        applyColorFilter(AbsMainActivity.currentColor)
        viewPager.currentItem = pos
        lastTabId = pos
    }

    fun findComponentByPluginId(pluginId: String): MenuPanel? {
        return menuComponents.firstOrNull { it.pluginName == pluginId }
    }

    /**
     * Acts only in tab 2. It clears the first-launch VK flag, switches to tab 1 and returns true
     * so the caller knows the event was handled.
     */
    fun dismissVkPromo(): Boolean {
        if (currentTab == 2) {
            App.pref
                    .edit()
                    .putBoolean("slidingmenu_first_launch_after_setup_vk", false)
                    .apply()
            setCurrentTab(1)
            return true
        }
        return false
    }

    /**
     * Each panel attaches its tab views into the sidebar, which must contain tabPanelBackground.
     * The forced setCurrentTab then applies the current tab state to the new views.
     */
    private fun attachTabPanel(rootView: ViewGroup) {
        menuComponents.forEach {
            it.attachTo(rootView)
        }
        mTabPanelBackground = rootView.findViewById(R.id.tabPanelBackground)
        tabPanelAttached = true
        setCurrentTab(currentTab, true)
    }

    /**
     * Pages are the panels' prebuilt scroll views, added to and removed from the pager rather than
     * inflated. Only the first one or two panels are ever shown.
     */
    private inner class MenuPagerAdapter(menuFragments: List<MenuPanel>) : PagerAdapter() {
        private val groups: List<ViewGroup> = menuFragments.map { it.scrollView!! }

        override fun instantiateItem(collection: ViewGroup, position: Int) =
                groups[position].also {
                    collection.addView(it)
                }

        override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
            collection.removeView(view as View)
        }

        override fun isViewFromObject(view: View, obj: Any) =
                view == obj

        /**
         * Two pages only when there is more than one panel and a VK access token exists; otherwise
         * one.
         */
        override fun getCount() =
                if (groups.size > 1 && VkAccount.getInstance().hasAccessToken) 2 else 1

        /**
         * Views at or beyond the count get POSITION_NONE, so notifyDataSetChanged removes them.
         * Example: with 3 panels and no token, the count is 1 and the panel at index 1 is dropped.
         */
        override fun getItemPosition(obj: Any): Int {
            val position = groups.indexOf(obj)
            val count = count

            return when {
                position < 0 -> POSITION_NONE
                count <= position -> POSITION_NONE
                else -> position
            }
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("item", selectedItemId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // The first panel that returns true handles the result; if none does, it goes to the
        // default handling.
        menuComponents.firstOrNull { it.onActivityResult(requestCode, resultCode, intent) }
                ?: super.onActivityResult(requestCode, resultCode, intent)
    }

    /**
     * changeColor decides by isSelected rather than by an id. Backgrounds are tinted when the item
     * is selected, or when unselected icons are not separately colored.
     */
    override fun onColorFilterChanged(lightnessFilter: ColorFilter?) {
        fun CompoundMenuItem.changeColor() {
            if (itemsColored) {
                if (isSelected) {
                    highlightItemColor(this)
                } else {
                    setTitleItemColor(null)
                    setImageItemColor(null)
                }
            }

            if (itemsBackgroundColored && (isSelected || !iconsUnselectedColored)) {
                val drawable = background
                drawable.setColorFilter(lightnessFilter)
            }
        }
        menuBackground?.background?.setColorFilter(lightnessFilter)
        topPanelBackground?.background?.setColorFilter(lightnessFilter)
        menuComponents.forEach {
            if (it.scrollView != null) {
                it.applyEdgeGlowColor(AbsMainActivity.colorFilter)
            }
        }

        applyColorFilter(AbsMainActivity.currentColor)

        if (absMainActivity!!.statusBarTransparentColored) {
            // A transparent, colored status bar gets the current color darkened by 0.55.
            viewAboveStatus.setBackgroundColor(ColorUtils.darkenColor(AbsMainActivity.currentColor, 0.55f))
        }
        compoundEqualizer.changeColor()
        compoundSettings.changeColor()
        compoundStore.changeColor()
    }

    /**
     * Darkens the color by the theme percentage and builds a multiply filter from it for every
     * panel's items.
     */
    private fun applyColorFilter(color: Int) {
        val colorDarker = ColorUtils.darkenColor(color, colorDarkerPercent)
        val filterDarker = ColorUtils.createMultiplyFilter(colorDarker)
        menuComponents.forEach {
            it.applyItemColor(colorDarker, filterDarker)
        }
    }

    /**
     * With a zero percentage the current color and filter are used unchanged; otherwise a darkened
     * pair is built.
     */
    fun highlightItemColor(item: CompoundMenuItem?) {
        val colorDarker: Int
        val filterDarker: ColorFilter?
        if (colorDarkerPercent != 0f) {
            colorDarker = ColorUtils.darkenColor(AbsMainActivity.currentColor, colorDarkerPercent)
            filterDarker = ColorUtils.createMultiplyFilter(colorDarker)
        } else {
            colorDarker = AbsMainActivity.currentColor
            filterDarker = AbsMainActivity.colorFilter
        }

        item?.setImageItemColor(filterDarker)
        item?.setTitleItemColor(colorDarker)
    }

    /** A banner's target: the screen of cls, else the store page of the package pkg. */
    fun openActivity(name: String, from: String, cls: Class<out Activity>?, pkg: String?) {
        // When only a package is given, its store page opens. openTarget still runs, starts
        // nothing and sends only the analytics event.
        if (cls == null && pkg != null) IntentUtils.openPlayStore(requireActivity(), pkg, true)
        openTarget(name, from, cls)
    }

    /**
     * The activity class wins over the deeplink, and deeplinks get fixed UTM parameters. Opening
     * the store also clears the dot. An analytics event is sent only when itemName is given.
     */
    fun openTarget(itemName: String? = null, from: String, componentClass: Class<out Activity>?, deeplink: String? = null) {
        val activity = requireActivity()
        if (componentClass != null) {
            activity.startActivity(Intent(activity, componentClass).putExtra("source", from))
        } else if (deeplink != null) {
            IntentUtils.openUrl(
                    activity,
                    deeplink,
                    true,
                    mapOf(
                            "utm_source" to "musicapp",
                            "utm_medium" to "banner_list"
                    )
            )
        }
        if (componentClass == StoreActivity::class.java) {
            markStoreIndicatorClicked()
        }
        itemName?.let { bannerName ->
            App.analyticManager.sendEvent(
                    AnalyticEvents.Event.PROMO_BANER_CLICK.key,
                    false
            ) {
                putString("banner_name", bannerName)
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        // Swiping persists the page and enables its panel through the same path as selectTab calls
        // from code.
        selectTab(position)
    }

    companion object {
        /**
         * Converted once, when the companion object first loads.
         */
        private val menuPaddingPx = ResourcesHelper.dpToPx(15)
    }

}
