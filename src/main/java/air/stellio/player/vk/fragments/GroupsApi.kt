package air.stellio.player.vk.fragments

import air.stellio.player.vk.api.VkApi
import air.stellio.player.vk.api.model.Profile
import air.stellio.player.vk.data.VkAccount
import io.reactivex.Observable

/**
 * The signed-in user's communities.
 */
object GroupsApi {
    fun loadGroups(): Observable<List<Profile>> = loadProfiles(Int.MAX_VALUE, null)

    /**
     * At most count communities. blocker names a pending request this one waits for.
     */
    fun loadProfiles(count: Int, blocker: String?): Observable<List<Profile>> =
        VkApi.getGroups(VkAccount.getInstance().userId, blocker).map { ArrayList(it.take(count)) }
}
