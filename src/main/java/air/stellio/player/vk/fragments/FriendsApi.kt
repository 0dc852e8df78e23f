package air.stellio.player.vk.fragments

import air.stellio.player.vk.api.VkApi
import air.stellio.player.vk.api.model.Profile
import air.stellio.player.vk.data.VkAccount
import io.reactivex.Observable

/**
 * The signed-in user's friends.
 */
object FriendsApi {
    fun loadFriends(): Observable<List<Profile>> = loadProfiles(Int.MAX_VALUE, null)

    /**
     * At most count friends. blocker names a pending request this one waits for.
     */
    fun loadProfiles(count: Int, blocker: String?): Observable<List<Profile>> =
        VkApi.getFriends(VkAccount.getInstance().userId, blocker).map { ArrayList(it.take(count)) }
}
