/*
 * Reuses the friends chooser to pick VK groups. The source becomes GroupsApi groups, kept only
 * where isCanSendRepost is true and without the self entry. Its title, search hint and adapter
 * placeholder come from group resources, and a selection still reaches resultListener.
 */
package air.stellio.player.vk.dialogs

import air.stellio.player.R
import air.stellio.player.vk.api.model.Profile
import air.stellio.player.vk.fragments.GroupsApi

import android.content.Context

import io.reactivex.Observable

class GroupsChooserVkDialog : FriendsChooserVkDialog() {
    override fun createFriendsObservable(): Observable<List<Profile>> {
        return GroupsApi.loadGroups()
                .map { list -> list.filter { it.isCanSendRepost }.toList() }
    }

    override fun createAdapter(items: List<Profile>): GroupsAdapter {
        // Passes onClickItemListenerValue so that a selection still calls resultListener and
        // dismisses the dialog.
        return GroupsAdapter(context!!, items, onClickItemListenerValue)
    }

    override val searchHintRes: Int
        get() = R.string.search_group_hit

    override val titleRes: Int
        get() = R.string.Groups

    class GroupsAdapter(
            context: Context,
            items: List<Profile>,
            onClickItemListener: (id: Long, avatarUrl: String) -> Unit) :
            FriendsAdapter(context, items, onClickItemListener) {
        override val emptyIconRes: Int
            get() = R.attr.list_icon_group_empty
    }

}
