package air.stellio.player.vk.api.model

import air.stellio.player.Datas.Searchable
import air.stellio.player.R
import air.stellio.player.vk.api.parseList
import air.stellio.player.vk.data.VkAccount
import io.reactivex.Observable
import org.json.JSONArray
import org.json.JSONObject

/**
 * A VK playlist. ownerId and id name it, accessKey lets others open or follow it, and userId is the
 * account whose list it came from.
 */
class PlaylistVk(
    val id: Long,
    val ownerId: Long,
    val userId: Long,
    val accessKey: String?,
    var title: String,
    override val subtitle: String,
    val artistName: String,
    val extraInfo: String?,
    val description: String?,
    val cover: String?,
    val photos: List<String>,
    val covers: List<String>,
    val listenCount: Int?,
    val tracksCount: Int?,
    var isFollowed: Boolean,
    var isAdded: Boolean,
    val audios: List<VkAudio>?
) : Searchable {
    val coverUrl: String?
        get() = cover ?: photos.firstOrNull() ?: covers.firstOrNull()

    // What the context menu shows for it: title, subtitle and cover.
    override val query: String?
        get() = title

    override val coverUrlObservable: Observable<String>?
        get() = Observable.just(coverUrl ?: "")

    override val placeholderAttr: Int
        get() = R.attr.list_search_icon_playlist_default

    /** Another user's playlist, which the account can follow. */
    val isFollowable: Boolean
        get() = ownerId != VkAccount.getInstance().userId

    override fun equals(other: Any?): Boolean =
        other is PlaylistVk && other.id == id && other.ownerId == ownerId

    override fun hashCode(): Int = id.hashCode() * 31 + ownerId.hashCode()

    override fun toString(): String = "PlaylistVk(id=$id, ownerId=$ownerId, title=$title, accessKey=$accessKey)"

    companion object {
        private fun JSONArray?.strings(): List<String> =
            if (this == null) emptyList() else (0 until length()).map { getString(it) }.filter { it.isNotEmpty() }

        fun parse(o: JSONObject): PlaylistVk {
            val ownerId = o.getLong("owner_id")
            val list = o.optJSONArray("list")
            return PlaylistVk(
                id = o.getLong("id"),
                ownerId = ownerId,
                userId = o.optLong("user_id", ownerId),
                accessKey = o.optString("access_hash").ifEmpty { null },
                title = o.optString("title"),
                subtitle = o.optString("subtitle"),
                artistName = o.optString("author_name"),
                extraInfo = o.optString("info").ifEmpty { null },
                description = o.optString("description").ifEmpty { null },
                cover = o.optString("cover").ifEmpty { null },
                photos = o.optJSONArray("photos").strings(),
                covers = o.optJSONArray("covers").strings(),
                listenCount = if (o.has("listens")) o.getInt("listens") else null,
                tracksCount = if (o.has("count")) o.getInt("count") else list?.length(),
                isFollowed = o.optBoolean("is_followed"),
                isAdded = o.optBoolean("is_added"),
                audios = list?.let { arr -> (0 until arr.length()).map { VkAudio.parseAudioArray(arr.getJSONArray(it)) } }
            )
        }

        // A created or renamed playlist comes back alone under "response".
        fun parseAddPlaylistVk(s: String): PlaylistVk = parse(JSONObject(s).getJSONObject("response"))

        // The playlists of a user that a track can go to; "is_added" marks those holding it.
        fun parseUserPlaylistsVk(s: String): List<PlaylistVk> =
            JSONObject(s).getJSONObject("response").getJSONArray("items").parseList(::parse)

        // Every playlist of a user, own and followed.
        fun parseAllPlaylistsVk(s: String): List<PlaylistVk> =
            JSONObject(s).getJSONObject("response").getJSONArray("items").parseList(::parse)
    }
}
