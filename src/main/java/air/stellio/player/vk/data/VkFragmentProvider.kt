/*
 * Turns a paged VK search state into the fragment to open. With a header index it opens a
 * MyMusicHostFragment for the profile at that index. Without one it opens a friends or groups list
 * chosen by the initial itemId. No context-menu controller is supplied.
 */
package air.stellio.player.vk.data

import air.stellio.player.Datas.PagedSearchState
import air.stellio.player.Datas.SimpleDataList
import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.Helpers.actioncontroller.AbsContextMenuController
import air.stellio.player.vk.api.model.Profile
import air.stellio.player.vk.fragments.FriendsVkFragment
import air.stellio.player.vk.fragments.GroupsVkFragment
import air.stellio.player.vk.fragments.MyMusicHostFragment
import air.stellio.player.vk.plugin.VkState

/**
 * initState is kept as a private field so that both createFragment overloads can clone it.
 */
class VkFragmentProvider(title: String?, searchDisplayItems: SimpleDataList, showDuration:
Boolean, private var initState: VkState, currentState: VkState) : PagedSearchState<VkState>(title, searchDisplayItems, showDuration,
        initState, currentState) {

    /**
     * Works on a clone, so initState stays unchanged. Type 3 and 20 become 12, 19 becomes 2, and
     * other types are kept. The clone then takes the name and id of the profile at headerCount.
     */
    override fun createFragment(headerCount: Int): BaseFragment =
            initState.clone().apply {
                itemId = when (initState.itemId) {
                    3 -> 12
                    19 -> 2
                    20 -> 12
                    else -> initState.itemId
                }
            }.also {
                // The current state is pushed before the clone opens the tapped profile.
                currentState.pushCurrent()
                (results[headerCount] as Profile).let { p -> it.title = p.name; it.ownerId = p.id }
            }
            .let { MyMusicHostFragment().withState(it) }

    override fun createFragment(): BaseFragment =
            initState.clone().let {
                // For itemIds 2 and 3 the clone switches to 24 and 25 before the list opens, while
                // 19 and 20 pass it unchanged. Any other id throws IllegalStateException, so only
                // these four may reach this overload.
                when (initState.itemId) {
                    2 -> FriendsVkFragment().withState(it.apply {
                        itemId = 24
                    })
                    3 -> GroupsVkFragment().withState(it.apply {
                        itemId = 25
                    })
                    19 -> FriendsVkFragment().withState(it)
                    20 -> GroupsVkFragment().withState(it)
                    else -> throw IllegalStateException()
                }
            }.also { currentState.pushCurrent() }

    override fun createController(fragment: BaseFragment): AbsContextMenuController? =
            null
}
