/*
 * Lists the user's VK friends, or VK user search results when itemId is 19, and opens a
 * MyMusicHostFragment for the tapped profile.
 */
package air.stellio.player.vk.fragments

import air.stellio.player.R
import air.stellio.player.vk.api.VkApi
import air.stellio.player.vk.api.filterProfiles
import air.stellio.player.vk.api.model.Profile
import android.content.Context
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import io.reactivex.Observable

class FriendsVkFragment : AbsVkFragment<Profile, FriendsVkFragment.FriendsAdapter>() {

    override fun updateSubtitle() {
        val subtitle = if (state.itemId == 19) {
            val filter = state.filter
            // The filter is appended only when it is not blank; e.g. filter "ann" gives the search
            // title followed by ": ann".
            getString(R.string.vk_search_users) + (if (filter == null || filter.isBlank()) "" else ": " + state.filter)
        } else {
            getString(R.string.Friends)
        }
        setActionBarTitle(subtitle, R.attr.menu_ic_friend)
    }

    override fun createSource(): Observable<List<Profile>> {
        return if (state.itemId == 19) {
            // Search needs a filter, and a null one throws here; otherwise the full friend list is
            // loaded and, for a non-empty filter, narrowed with filterProfiles.
            VkApi.searchUsers(state.filter!!)
        } else {
            var source = FriendsApi.loadFriends()
            if (!state.filter.isNullOrEmpty()) {
                source = source
                    .filterProfiles(state.filter!!)
            }
            source
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Empties Fresco's shared bitmap memory cache once the list view is gone; see
        // AbsGroupsAdapter.onStateChanged.
        adapter?.onStateChanged()
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
        val profile = adapter!!.getItemAt(i)
        switchContent(
            MyMusicHostFragment().withState(state.copyWith(2, profile.name, profile.id)),
            true
        )
    }

    override fun onItemLongClick(
        adapterView: AdapterView<*>,
        view: View,
        i: Int,
        l: Long
    ): Boolean {
        // Consumes the long press so the base class's item menu never opens for a profile.
        return true
    }

    override fun bindData(data: List<Profile>) {
        adapter = FriendsAdapter(activity!!, data, listView!!)
    }

    class FriendsAdapter(context: Context, list: List<Profile>, listView: AbsListView) :
        GroupsVkFragment.AbsGroupsAdapter(context, list, listView) {
        override fun getEmptyIcon(): Int = R.attr.list_icon_friend_empty
    }
}
