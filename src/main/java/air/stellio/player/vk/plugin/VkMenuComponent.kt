/*
 * Runs the VK part of the side menu. attachTo inflates the sliding tab and picks its first state.
 * initViews adds the menu items and subscribes to the EventBus. getPanel builds the fragment for
 * each item, and getStateMenuId maps a VkState back to the item that should be highlighted. Log-in
 * and log-out messages from the bus move the tab between states through
 * menuFragment.setCurrentTab. attachTo must run before onItemSelected, setMenuEnabled or
 * applyItemColor, because those use the lateinit views it assigns.
 */
package air.stellio.player.vk.plugin

import air.stellio.player.AbsMainActivity
import air.stellio.player.App
import air.stellio.player.Datas.v.MessageBundleBuilder
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Fragments.MenuFragment
import air.stellio.player.Fragments.local.runOnce
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.menu.AbsPlugin
import air.stellio.player.menu.FragmentItem
import air.stellio.player.menu.LocalPlugin
import air.stellio.player.menu.MenuPanel
import air.stellio.player.vk.data.VkAccount
import air.stellio.player.vk.fragments.FriendsVkFragment
import air.stellio.player.vk.fragments.GroupsVkFragment
import air.stellio.player.vk.fragments.MyMusicHostFragment
import air.stellio.player.vk.fragments.NewsHostFragment
import air.stellio.player.vk.fragments.TracksVkFragment
import air.stellio.player.vk.fragments.VkSearchResultFragment
import air.stellio.player.vk.helpers.VkAudioPaths
import air.stellio.player.vk.helpers.VkCacheImporter
import air.stellio.player.vk.helpers.VkDB
import android.content.Intent
import android.graphics.ColorFilter
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder
import io.marketing.dialogs.DialogUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Menu panel for the VK section. Its sliding tab has three states picked with onItemSelected: 1 plain
 * tab, 2 first-launch placeholder, 3 account avatar.
 */
class VkMenuComponent(menuFragment: MenuFragment, absPlugin: AbsPlugin<*>) : MenuPanel(menuFragment, absPlugin) {
    companion object {
        /**
         * Clears the stored account and the saved positions first, then posts the log-out message.
         * So any registered VkMenuComponent handles it with the account already empty.
         */
        fun logOut() {
            VkAccount.clear()
            VkDB.instance.clearPositions()
            EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.vk_log_out"))
        }
    }
    /**
     * Read from theme attributes in attachTo. They decide whether applyItemColor also tints or
     * clears the icon and its background, or only the avatar dim.
     */
    private var icSelectColored = false
    private var backgroundSelectColored = false
    private lateinit var mTabVk: ViewGroup
    private lateinit var mTabVkPlaceholder: View
    /**
     * Nullable because each is looked up by id inside the inflated tab. avatarDimView is also set
     * to null when the theme gives no dim drawable.
     */
    private var avatarView: SimpleDraweeView? = null
    private var avatarDimView: ImageView? = null
    private var iconView: ImageView? = null
    private var iconBackgroundView: ImageView? = null

    /**
     * Only runs with an access token and no cached audios. runOnce is given a fixed key. The
     * refresh is posted to rootView so it runs later on the UI queue, and nothing happens if
     * rootView is null.
     */
    private fun checkImportCache() {
        if (VkAccount.getInstance().hasAccessToken && !VkDB.instance.hasCachedAudios()) {
            runOnce({
                rootView?.post {
                    refreshMenuItems()
                }
            }, "import_cache_on_create-9")
        }
    }

    private fun loadAvatarImage() {
        AppLogger.logDebug("menu: loadImage avatarUrl = ${VkAccount.getInstance().avatarUrl}")
        // Needs the avatar view found in attachTo, since the non-null assertion throws otherwise.
        // The URL comes straight from the current VkAccount.
        avatarView!!.setImageRequest(ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(VkAccount.getInstance().avatarUrl))
                .build()
        )
        avatarView!!.visibility = View.VISIBLE
    }

    override fun setMenuEnabled(enabled: Boolean) {
        // The selected state set here is what applyItemColor checks to choose between tinting and
        // clearing.
        mTabVk.isSelected = enabled
    }

    override fun onItemSelected(tab: Int) {
        // Example: tab 2 shows the placeholder, deactivates the tab, hides the avatar and wires
        // the click to onTabClicked. Tab 3 hides the placeholder, activates the tab and loads the
        // avatar.
        mTabVkPlaceholder.visibility = if (tab == 2) View.VISIBLE else View.GONE
        if (tab == 3) {
            mTabVk.isActivated =  true
            loadAvatarImage()
        } else {
            mTabVk.isActivated =  false
            avatarView?.visibility = View.GONE
        }

        // Without an avatar, a click starts the VK login. With the avatar, a click shows the VK
        // page.
        if (tab == 1 || tab == 2) {
            mTabVk.setOnClickListener {
                onTabClicked()
            }
        } else if (tab == 3) {
            mTabVk.setOnClickListener {
                menuFragment.selectTab(1)
            }
        }
    }

    override fun initViews() {
        // The cache check runs before the items are added, and its refresh is posted, so it takes
        // effect after this method returns.
        checkImportCache()
        addMenuItemById(R.id.menuVkCurrent)
        addMenuItemById(R.id.menuMyMusicVk)
        addMenuItemById(R.id.menuVkNews)
        addMenuItemById(R.id.menuFriendsVk)
        addMenuItemById(R.id.menuGroupsVk)
        addMenuItemById(R.id.menuPopularVk)
        addMenuItemById(R.id.menuRecommendedVk)
        addMenuItemById(R.id.menuSearchVk)
        addMenuItemById(R.id.menuSavedVk)

        // Registered only after every item exists, so log-in and log-out messages find the items
        // through findMenuItem.
        EventBus.getDefault().register(this)

        updateItemVisibility()
    }

    override fun onMenuShown() {
        super.onMenuShown()
        // From this point the panel stops receiving log-in and log-out messages.
        EventBus.getDefault().unregister(this)
    }

    fun refreshMenuItems() {
        // Hands both root paths to requestVkRoots, which imports their cache through the main
        // activity.
        requestVkRoots(VkAudioPaths.mainRoot(false), VkAudioPaths.myMusicRoot(false))
    }

    fun onTabClicked() {
        menuFragment.logInVk()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageReceived(messageEvent: MessageBundleBuilder) {
        when (messageEvent.message) {
            "air.stellio.player.action.vk_log_in" -> {
                // Switches the tab to the avatar state; the pager gains the VK page.
                menuFragment.setCurrentTab(3)

                // The refresh runs only inside MainActivity and only while no audios are cached
                // yet.
                if (menuFragment.activity is MainActivity &&
                        !VkDB.instance.hasCachedAudios()) {
                    refreshMenuItems()
                }
            }
            "air.stellio.player.action.vk_log_out" -> {
                menuFragment.setCurrentTab(1)
                if (menuFragment.activity is MainActivity) {
                    // If the selected item belongs to this panel, selection moves to the local
                    // current item, with false passed to selectItem.
                    if (findMenuItem(menuFragment.selectedItemId) != null) {
                        menuFragment.selectItem(R.id.menuCurrent, false)
                    }
                    // The saved plugin id is replaced with the local plugin's only when it
                    // currently equals the VK plugin package.
                    if (App.pref.getString(AbsState.KEY_PREF_PLUGIN_ID, null) == VkPlugin.pluginPackage) {
                        AbsState.saveLastPluginId(LocalPlugin.pluginId)
                    }
                }

            }
        }
    }

    fun updateItemVisibility() {
        // Search follows isVkSupported, while Recommended and Popular follow isVkAvailable. Both
        // return true here, so all three stay visible.
        rootView?.findViewById<View>(R.id.menuSearchVk)?.visibility = if (isVkSupported()) View.VISIBLE else View.GONE

        val isVkVisibility = if (isVkAvailable()) View.VISIBLE else View.GONE

        rootView?.findViewById<View>(R.id.menuRecommendedVk)?.visibility = isVkVisibility
        rootView?.findViewById<View>(R.id.menuPopularVk)?.visibility = isVkVisibility
    }

    override fun attachTo(rootView: ViewGroup) {
        icSelectColored = ResourcesHelper.getBooleanFromAttr(R.attr.menu_sliding_tab_vk_ic_select_colored,
                rootView.context)
        backgroundSelectColored = ResourcesHelper.getBooleanFromAttr(R.attr.menu_sliding_tab_vk_background_select_colored,
                rootView.context)
        // The stub must be inflated before tabVk can be found. Once inflated, it leaves the
        // hierarchy, so this lookup works only on the first attachTo for a root.
        rootView.findViewById<ViewStub>(R.id.tabVkStub).inflate()
        mTabVk = rootView.findViewById(R.id.tabVk) as ViewGroup
        mTabVk.isSelected = true
        avatarDimView = mTabVk.findViewById<ImageView?>(R.id.tabVkAvatarDim)
        // Without a dim drawable in the theme, the dim view is dropped, and applyItemColor then
        // skips it.
        if (ResourcesHelper.getDrawableFromAttr(R.attr.menu_sliding_tab_vk_photo_dim, rootView.context) == null) {
            avatarDimView = null
        }
        mTabVkPlaceholder = mTabVk.findViewById(R.id.tabVkPlaceholder)
        avatarView = mTabVk.findViewById<SimpleDraweeView?>(R.id.tabVkAvatar)
        iconView = mTabVk.findViewById<ImageView?>(R.id.tabVkIcon)
        iconBackgroundView = mTabVk.findViewById<ImageView?>(R.id.tabVkIconBackground)

        // 3 shows the account avatar, 2 the first-launch placeholder, 1 the plain tab
        val def = when {
            // Example: with a token but DialogUtils disabled, and the first-launch preference
            // still unset (default true), the state is 2.
            VkAccount.getInstance().hasAccessToken && DialogUtils.isEnabled(App.instance) -> 3
            App.pref.getBoolean("slidingmenu_first_launch_after_setup_vk", true) -> 2
            else -> 1
        }
        menuFragment.setCurrentTab(def)
    }

    /**
     * Each call builds a new fragment, except the current item, which reuses the plugin's
     * fragmentState fragment. The second argument is the item's tag. Any id not listed throws.
     */
    override fun getPanel(itemId: Int) = when (itemId) {
        R.id.menuVkCurrent -> FragmentItem(plugin.fragmentState.fragment, "vkCurrent")

        R.id.menuMyMusicVk -> FragmentItem(MyMusicHostFragment().withState(
                VkState(0)
        ), "vkMyMusic")

        R.id.menuVkNews -> FragmentItem(NewsHostFragment().withState(
                VkState(21)
        ), "vkNews")

        R.id.menuFriendsVk -> FragmentItem(FriendsVkFragment().withState(
                VkState(24)
        ), "vkFriends")

        R.id.menuGroupsVk -> FragmentItem(GroupsVkFragment().withState(
                VkState(25)
        ), "vkGroups")

        R.id.menuPopularVk -> FragmentItem(TracksVkFragment().withState(
                VkState(16)
        ), "vkPopular")

        R.id.menuRecommendedVk -> FragmentItem(TracksVkFragment().withState(
                VkState(15)
        ), "vkRecommendations")

        R.id.menuSearchVk -> FragmentItem(VkSearchResultFragment().withState(
                VkState(17)
        ), "vkSearch")

        R.id.menuSavedVk -> FragmentItem(TracksVkFragment().withState(
                VkState(6)
        ), "vkSaved")

        else -> throw IllegalArgumentException("Unknown view id!")
    }

    override fun applyItemColor(itemId: Int, filter: ColorFilter) {
        // With current tab 0, no colours change at all.
        if (menuFragment.currentTab == 0) {
            return
        }
        // Selected means the dim always gets the filter, and the icon and background get it only
        // when their theme flags allow. Unselected clears the same views under the same flags.
        if (mTabVk.isSelected) {
            avatarDimView?.colorFilter = filter
            if (icSelectColored) {
                iconView?.colorFilter = filter
            }
            if (backgroundSelectColored) {
                iconBackgroundView?.colorFilter = filter
            }
        } else {
            if (icSelectColored) {
                iconView?.clearColorFilter()
            }
            if (backgroundSelectColored) {
                iconBackgroundView?.clearColorFilter()
            }
            avatarDimView?.clearColorFilter()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        AppLogger.logDebug("onActivityResult vkMenuComponent, requestCode = $requestCode, resultCode = $resultCode, menu = $menuFragment, activity = ${menuFragment.activity}")
        // A detached fragment reports the result as not handled.
        val activity = menuFragment.activity ?: return false
        return activity.onActivityResultVk(requestCode, resultCode, data)
    }

    fun requestVkRoots(vararg roots: String) {
        // Without an absMainActivity, the roots are ignored and nothing is imported.
        val activity = menuFragment.absMainActivity
        if (activity != null) {
            val mainScreens = roots
            activity.abstractImportCache(VkCacheImporter(*mainScreens))
        }
    }

    override fun getStateMenuId(state: AbsState<*>): Int? {
        return when(state) {
            is VkState -> {
                // The parent mapping wins. After it, any state with a previous search fragment
                // maps to Search. Item 26 with a previous state is resolved by recursing on the
                // restored previous state. Otherwise the item id is mapped, for example itemId 9
                // to Friends, and unlisted ids give null.
                super.getStateMenuId(state) ?: when {
                    state.previousFragmentInSearch != null -> R.id.menuSearchVk
                    state.itemId == 26 && state.hasPrevious -> {
                        state.restorePrevious(false)?.let {
                            getStateMenuId(it)
                        }
                    }
                    else -> {
                        when (state.itemId) {
                            0, 1, 7, 8 -> R.id.menuMyMusicVk
                            21, 22, 23 -> R.id.menuVkNews
                            2, 9, 10, 11, 24 -> R.id.menuFriendsVk
                            3, 12, 13, 14, 25 -> R.id.menuGroupsVk

                            15 -> R.id.menuRecommendedVk
                            16 -> R.id.menuPopularVk
                            6 -> R.id.menuSavedVk

                            else -> null
                        }
                    }
                }
            }
            else -> null
        }
    }

    override fun getMenuId(): Int =
        R.id.menuVkCurrent

    override fun getSelectedIndex(): Int =
        R.layout.menu_vk

    fun isVkAvailable(): Boolean {
        return true
    }
}
