/*
 * Drives the local library part of the sliding menu. attachTo must run first, since it reads four
 * theme flags and looks up the phone tab views that the other methods reach through lateinit
 * fields. initViews registers the menu items, getPanel builds the fragment each item opens, and
 * getStateMenuId maps a local state back to the item to highlight. onItemSelected and
 * applyItemColor keep the phone tab's look and click action in step with the current tab and the
 * accent color filter.
 */
package air.stellio.player.menu

import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Datas.states.LocalState
import air.stellio.player.Fragments.MenuFragment
import air.stellio.player.Fragments.local.AlbumFragment
import air.stellio.player.Fragments.local.ArtistFragment
import air.stellio.player.Fragments.local.FoldersFragment
import air.stellio.player.Fragments.local.GenresFragment
import air.stellio.player.Fragments.local.PlaylistFragment
import air.stellio.player.Fragments.local.TracksLocalFragment
import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper
import android.content.res.ColorStateList
import android.graphics.ColorFilter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

class LocalMenuPlugin(menuFragment: MenuFragment, absPlugin: AbsPlugin<*>) : MenuPanel(menuFragment, absPlugin) {

    /**
     * These theme flags are read in attachTo and decide which parts of the phone tab
     * applyItemColor tints.
     */
    private var tintOnlyLocalIcon = false
    private var tintOnlyLocalBackground = false
    private var tintBackgroundOnSelect = false
    private var tintIconOnSelect = false

    private lateinit var mTabPhone: ViewGroup
    private lateinit var mTabPhoneTitle: TextView
    private lateinit var mTabPhoneIcon: ImageView
    private lateinit var mTabPhoneIconBackground: ImageView
    /**
     * Holds the title colors from before any tint so they can be restored. They are captured only
     * when tintOnlyLocalIcon is set, which is also the only case that reads them.
     */
    private var defaultTitleColors: ColorStateList? = null

    override fun attachTo(rootView: ViewGroup) {
        tintIconOnSelect = ResourcesHelper.getBooleanFromAttr(R.attr.menu_sliding_tab_local_ic_select_colored, rootView.context)
        tintBackgroundOnSelect = ResourcesHelper.getBooleanFromAttr(R.attr.menu_sliding_tab_local_background_select_colored, rootView.context)
        tintOnlyLocalIcon = ResourcesHelper.getBooleanFromAttr(R.attr.menu_sliding_tab_only_local_ic_colored, rootView.context)
        tintOnlyLocalBackground = ResourcesHelper.getBooleanFromAttr(R.attr.menu_sliding_tab_only_local_background_colored, rootView.context)

        mTabPhone = rootView.findViewById(R.id.tabPhone)
        mTabPhoneTitle = mTabPhone.findViewById(R.id.tabPhoneTitle)
        if (tintOnlyLocalIcon) {
            defaultTitleColors = mTabPhoneTitle.textColors
        }
        mTabPhoneIcon = mTabPhone.findViewById(R.id.tabPhoneIcon)
        mTabPhoneIconBackground = mTabPhone.findViewById(R.id.tabPhoneIconBackground)
    }

    override fun setMenuEnabled(enabled: Boolean) {
        mTabPhone.isSelected = enabled
    }

    override fun onItemSelected(selectedTab: Int) {
        // Any tab but 0 marks the phone tab activated and hides its title; tab 0 shows the title
        // again.
        if (selectedTab != 0) {
            mTabPhone.isActivated = true
            mTabPhoneTitle.visibility = View.GONE
        } else {
            mTabPhone.isActivated = false
            mTabPhoneTitle.visibility = View.VISIBLE
        }

        // The click action depends on the tab: nothing on 0, dismissVkPromo on 1 and 2, and a
        // return to tab 0 on 3. Any other tab keeps the previous listener.
        when (selectedTab) {
            0 -> mTabPhone.setOnClickListener(NoOpClickListener)
            1, 2 -> mTabPhone.setOnClickListener { menuFragment.dismissVkPromo() }
            3 -> mTabPhone.setOnClickListener { menuFragment.selectTab(0) }
        }
    }

    /**
     * Registers the seven menu items that getPanel and getStateMenuId know about.
     */
    override fun initViews() {
        addMenuItemById(R.id.menuCurrent)
        addMenuItemById(R.id.menuAllSongs)
        addMenuItemById(R.id.menuAlbums)
        addMenuItemById(R.id.menuArtists)
        addMenuItemById(R.id.menuGenres)
        addMenuItemById(R.id.menuPlaylists)
        addMenuItemById(R.id.menuFolders)
    }

    /**
     * Each item gets a new fragment and a tag, except that the current item reuses the plugin's
     * own fragment. Unknown ids throw IllegalArgumentException.
     */
    override fun getPanel(itemId: Int): FragmentItem =
        when (itemId) {
            R.id.menuCurrent -> FragmentItem(plugin.fragmentState.fragment, "localCurrent")
            R.id.menuAllSongs -> FragmentItem(TracksLocalFragment()
                .withState(LocalState(LocalSection.allTracks)), "localAllSongs")
            R.id.menuFolders -> FragmentItem(FoldersFragment()
                .withState(LocalState(LocalSection.folders)), "localFolders")
            R.id.menuAlbums -> FragmentItem(AlbumFragment.newInstance(null), "localAlbums")
            R.id.menuArtists -> FragmentItem(ArtistFragment(), "localArtists")
            R.id.menuGenres -> FragmentItem(GenresFragment(), "localGenres")
            R.id.menuPlaylists -> FragmentItem(PlaylistFragment()
                .withState(LocalState(LocalSection.playlist)), "localPlaylists")
            else -> throw IllegalArgumentException("Unknown view id!")
        }

    override fun applyItemColor(color: Int, filter: ColorFilter) {
        // With tintOnlyLocalIcon set, the icon and title take the accent only while tab 0 is
        // current and go back to their defaults otherwise.
        if (tintOnlyLocalIcon) {
            if (menuFragment.currentTab == 0) {
                mTabPhoneIcon.colorFilter = filter
                mTabPhoneTitle.setTextColor(color)
            } else {
                mTabPhoneIcon.clearColorFilter()
                mTabPhoneTitle.setTextColor(defaultTitleColors)
            }
        }

        // Away from tab 0, the tab background loses any tint, and the icon and its background
        // follow the selected state. On tab 0, only the background is tinted. Example: on tab 2,
        // with the tab selected and tintIconOnSelect set, the icon is tinted.
        if (menuFragment.currentTab != 0) {
            if (tintOnlyLocalBackground) mTabPhone.background.clearColorFilter()

            if (mTabPhone.isSelected) {
                if (tintIconOnSelect) {
                    mTabPhoneIcon.colorFilter = filter
                }
                if (tintBackgroundOnSelect) {
                    mTabPhoneIconBackground.colorFilter = filter
                }
            } else {
                if (tintIconOnSelect) {
                    mTabPhoneIcon.clearColorFilter()
                }
                if (tintBackgroundOnSelect) {
                    mTabPhoneIconBackground.clearColorFilter()
                }
            }
        } else if (tintOnlyLocalBackground) {
            mTabPhone.background.colorFilter = filter
        }
    }

    /**
     * Asks the base class first. A LocalState it doesn't resolve maps by section, so album and
     * albumInner both give menuAlbums. A state reached from search maps to no item, and so does
     * any other kind of state.
     */
    override fun getStateMenuId(state: AbsState<*>): Int? {
        if (state is LocalState) {
            val id = super.getStateMenuId(state)
            return when {
                id != null -> id
                state.previousFragmentInSearch != null -> null
                state.itemId == LocalSection.allTracks -> R.id.menuAllSongs
                state.itemId == LocalSection.albumInner ||
                    state.itemId == LocalSection.album -> R.id.menuAlbums
                state.itemId == LocalSection.artistInner ||
                    state.itemId == LocalSection.artist -> R.id.menuArtists
                state.itemId == LocalSection.genreInner ||
                    state.itemId == LocalSection.genre -> R.id.menuGenres
                state.itemId == LocalSection.playlistInner ||
                    state.itemId == LocalSection.plsFileInner ||
                    state.itemId == LocalSection.playlist -> R.id.menuPlaylists
                state.itemId == LocalSection.folders ||
                    state.itemId == LocalSection.entryFolder -> R.id.menuFolders
                else -> null
            }
        } else {
            return null
        }
    }

    override fun getMenuId(): Int = R.id.menuCurrent

    override fun getSelectedIndex(): Int = R.layout.menu_local
}
