/*
 * Turns VK friend and group data into list items, from the positional arrays under response.all or
 * the keyed objects under response.items. Each list parser walks its array and builds one Profile
 * per entry. The properties then give the list its placeholder icon, cover, title and subtitle
 * text. bindState copies the name and id into a VkState so later requests target that owner. The
 * class is Serializable, with a fixed serialVersionUID, so instances can be passed as serialized
 * objects.
 */
package air.stellio.player.vk.api.model

import air.stellio.player.R
import air.stellio.player.Datas.AbsDataItem
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.decodeHtml
import air.stellio.player.vk.api.parseList
import air.stellio.player.vk.api.parseListWithIndex
import air.stellio.player.vk.plugin.VkState
import com.squareup.moshi.Json
import io.reactivex.Observable
import java.io.Serializable
import org.json.JSONObject

class Profile(
        @Json(name = "photo100")
        val avatarUrl: String? = null,
        @Json(name = "description")
        val description: String? = null,
        @Json(name = "is_group")
        private val isGroup: Boolean = false,
        @Json(name = "id")
        val id: Long,
        @Json(name = "name")
        val name: String? = null,
        @Json(name = "link")
        private val profileLink: String? = null,
        @Json(name = "sex")
        private val sexFlag: Int = 0,
        val isCanSendRepost: Boolean = false
): AbsDataItem(), Serializable {
    val sex: Sex
        get() = Sex.fromInt(sexFlag)

    /**
     * Groups and people get different empty-avatar attributes. The flag is only set by the two
     * group parsers.
     */
    override val placeholderAttr: Int get() {
        return if (isGroup) R.attr.list_icon_group_empty else R.attr.list_icon_friend_empty
    }

    /**
     * A missing avatar is emitted as an empty string rather than as an empty Observable, so
     * subscribers always receive exactly one value.
     */
    override val coverUrlObservable: Observable<String>? get() {
        return Observable.just(avatarUrl ?: "")
    }

    override val albumName: String? get() {
        return name
    }

    /**
     * The description text (a group's description, subscriber count or a user's city) is what
     * fills the thumbnail slot here.
     */
    override val thumbnail: String? get() {
        return description
    }

    override val isPlayable: Boolean
        get() = false


    /**
     * The cast throws ClassCastException for any state that is not a VkState. The id, which the
     * group parsers may have negated, is passed on unchanged as ownerId.
     */
    override fun bindState(originalState: AbsState<*>) {
        val state = originalState as VkState
        state.title = name
        state.ownerId = id
    }

    override fun toString(): String {
        return "$name - ${sex.name}"
    }

    companion object {
        /**
         * Each friend is an inner array read by position: index 0 is the id, 1 the avatar, 2 the
         * link and 5 the name. getString and getLong throw JSONException when an index is missing,
         * which aborts the whole list.
         */
        fun parseListFriends(text: String): ArrayList<Profile> {
            val jsonArray = JSONObject(text)
                .getJSONObject("response")
                .getJSONArray("all")
            return jsonArray.parseListWithIndex {
                val arr = getJSONArray(it)
                Profile(
                    avatarUrl = arr.getString(1),
                    id = arr.getLong(0),
                    name = arr.getString(5).decodeHtml(),
                    profileLink = arr.getString(2)
                )
            }
        }

        fun parseListGroups(text: String): ArrayList<Profile> {
            val jsonArray = JSONObject(text)
                .getJSONObject("response")
                .getJSONArray("all")
            // Group rows use a different layout from friends. The id at index 2 is negated, so 42
            // becomes -42. Index 1 equal to 1 enables reposting, and any other value disables it.
            return jsonArray.parseListWithIndex {
                val arr = getJSONArray(it)
                Profile(
                    avatarUrl = arr.getString(4),
                    description = arr.getString(8).decodeHtml(),
                    isGroup = true,
                    id = -arr.getLong(2),
                    name = arr.getString(0).decodeHtml(),
                    profileLink = arr.getString(3),
                    isCanSendRepost = arr.getInt(1) == 1
                )
            }
        }

        fun parseListGroupsSearch(text: String): ArrayList<Profile> {
            val jsonArray = JSONObject(text).getJSONObject("response")
                .getJSONArray("items")
            // Search results are keyed objects, so each item goes through parseOneGroupSearch
            // instead of positional reads.
            return jsonArray.parseList(this::parseOneGroupSearch)
        }

        fun parseListUsersSearch(text: String): ArrayList<Profile> {
            val jsonArray = JSONObject(text).getJSONObject("response")
                .getJSONArray("items")
            return jsonArray.parseList(this::parseOneUserSearch)
        }

        /**
         * The id is taken from "id" unchanged. optLong yields 0 when "subscribers" is absent,
         * giving for example "<label>: 0".
         */
        fun parseOneGroupSearch(json: JSONObject): Profile {
            return Profile (
                avatarUrl = json.getString("photo"),
                description = "${ResourcesHelper.getString(R.string.vk_subscribers)}: ${json.optLong("subscribers")}",
                isGroup = true,
                id = json.getLong("id"),
                name = json.getString("name").decodeHtml(),
                profileLink = json.getString("href")
            )
        }

        /**
         * optString gives an empty string for a missing city, so the description is never null.
         */
        fun parseOneUserSearch(json: JSONObject): Profile {
            return Profile(
                avatarUrl = json.getString("photo"),
                description = "${json.optString("city")}",
                id = json.getLong("id"),
                name = json.getString("name").decodeHtml(),
                profileLink = json.getString("href")
            )
        }

        private const val serialVersionUID: Long = 1
    }
}
