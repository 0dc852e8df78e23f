/*
 * Parses feed posts from a JSON response into Feed objects and wraps a page of them in a
 * PagedResponse. parseFeedList reads the items array under "response", runs parseFeed on each
 * entry and picks the next-page cursor. parseFeed calls itself for the reposted posts in
 * "copy_history" and passes them to isPlayable, which decides whether a post with no audio list
 * and no playlist is kept. Each photo entry becomes a FeedImages holding up to four sized
 * variants.
 */
package air.stellio.player.vk.api.model

import air.stellio.player.vk.api.parseList
import air.stellio.player.vk.api.parseListWithIndex
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import java.util.regex.Pattern

/**
 * Equality and hashing cover all sixteen properties, including the mutable like and share state,
 * so a Feed's hash changes when those change while it is stored in a hash-based collection.
 */
class Feed(
        val id: String,
        val time: String,
        val sourceName: String,
        val sourcePhoto: String?,
        val vkAudios: List<VkAudio>,
        val signer: Profile?,
        val images: List<Companion.FeedImages>?,
        var liked: Boolean,
        var shared: Boolean,
        val postId: Long,
        val sourceId: Long,
        val text: String,
        val playlistVk: PlaylistVk?,
        var likesAmount: Int,
        var shareAmount: Int,
        val copyHistory: List<Feed>?
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Feed) return false

        if (id != other.id) return false
        if (time != other.time) return false
        if (sourceName != other.sourceName) return false
        if (sourcePhoto != other.sourcePhoto) return false
        if (vkAudios != other.vkAudios) return false
        if (signer != other.signer) return false
        if (images != other.images) return false
        if (liked != other.liked) return false
        if (shared != other.shared) return false
        if (postId != other.postId) return false
        if (sourceId != other.sourceId) return false
        if (text != other.text) return false
        if (playlistVk != other.playlistVk) return false
        if (likesAmount != other.likesAmount) return false
        if (shareAmount != other.shareAmount) return false
        if (copyHistory != other.copyHistory) return false

        return true
    }

    /**
     * Mixes fields in the same order that equals checks them, with null fields adding 0 and
     * booleans adding 1 or 0, so any two Feeds that are equal get the same hash.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + time.hashCode()
        result = 31 * result + sourceName.hashCode()
        result = 31 * result + (sourcePhoto?.hashCode() ?: 0)
        result = 31 * result + vkAudios.hashCode()
        result = 31 * result + (signer?.hashCode() ?: 0)
        result = 31 * result + (images?.hashCode() ?: 0)
        result = 31 * result + (if (liked) 1 else 0)
        result = 31 * result + (if (shared) 1 else 0)
        result = 31 * result + postId.hashCode()
        result = 31 * result + sourceId.hashCode()
        result = 31 * result + text.hashCode()
        result = 31 * result + (playlistVk?.hashCode() ?: 0)
        result = 31 * result + likesAmount
        result = 31 * result + shareAmount
        result = 31 * result + (copyHistory?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Feed(id=$id, time=$time, sourceName=$sourceName, sourcePhoto=$sourcePhoto, vkAudios=$vkAudios, signer=$signer, images=$images, liked=$liked, shared=$shared, postId=$postId, sourceId=$sourceId, text=$text, playlistVk=$playlistVk, likesAmount=$likesAmount, shareAmount=$shareAmount, copyHistory=$copyHistory)"
    }

    companion object {

        data class FeedImage(val imageUrl: String, val width: Int, val height: Int)

        data class FeedImages(val images: Array<FeedImage>) {

            /**
             * Variants are added in x_, y_, z_, w_ order, so this returns the x_ variant whenever
             * that one had a size.
             */
            fun getFirstImage(): FeedImage? {
                return if (images.isEmpty())
                    null
                else
                    images[0]
            }

        }

        // True only if every post has audios or a playlist
        fun isPlayable(list: List<Feed>?): Boolean {
            // A null list gives false, but an empty list gives true because the loop has nothing
            // to reject.
            list ?: return false
            list.forEach {
                // A playlist counts only when its audios are non-null; otherwise the post needs at
                // least one audio.
                if (it.vkAudios.isNotEmpty() || it.playlistVk?.audios != null)
                    // This label only moves on to the next post; the plain return below leaves
                    // isPlayable with false.
                    return@forEach
                return false
            }
            return true
        }

        fun parseFeed(o: JSONObject): Feed? {
            val copyHistory = o.optJSONArray("copy_history")
                    ?.parseList(::parseFeed)

            // Each element of audio_list is itself an array, which is handed whole to
            // VkAudio.parseAudioArray.
            var vkAudios: List<VkAudio>? = o.optJSONArray("audio_list")
                    ?.parseListWithIndex { index ->
                        VkAudio.parseAudioArray(getJSONArray(index))
                    }

            val playlistVk = o.optJSONObject("playlist")
                    ?.let(PlaylistVk::parse)
            // The post is dropped only when all three sources are missing. For example, with no
            // audio_list and no playlist, a copy_history holding one post that has audios keeps
            // this post.
            if (vkAudios == null && !isPlayable(copyHistory) && playlistVk == null) {
                return null
            }

            // Both "id" and "name" are read with getters that throw JSONException when the key is
            // missing, so a partial signer object fails the whole parse.
            val signer = o.optJSONObject("signer")?.run {
                Profile(
                        id = getLong("id"),
                        name = getString("name"))
            }

            val objectString = o.getString("object")

            // The post id is the part after '_'
            val objectSplat = objectString.split('_')

            var images = o.optJSONArray("photo")?.parseListWithIndex { i ->
                val imgObj = getJSONObject(i)
                val base = imgObj.optString("base")
                val list = mutableListOf<FeedImage>()

                // Relative file names are resolved against the base URL; images without size are skipped
                fun add(arr: JSONArray?) {
                    arr ?: return
                    // The first array element is the file name and ".jpg" is always appended; a
                    // name that does not start with "http" gets the base string put in front.
                    var fileName = "${arr.getString(0)}.jpg"
                    if (!fileName.startsWith("http"))
                        fileName = base + fileName
                    // A size that is missing or not a number becomes -1, and the variant is then
                    // skipped.
                    val width = arr.optInt(1, -1)
                    val height = arr.optInt(2, -1)
                    if (width == -1 || height == -1) return
                    list += FeedImage(fileName, width, height)
                }
                add(imgObj.optJSONArray("x_"))
                add(imgObj.optJSONArray("y_"))
                add(imgObj.optJSONArray("z_"))
                add(imgObj.optJSONArray("w_"))
                FeedImages(list.toTypedArray())
            }

            val feedId = objectString
            var text = o.optString("text")
            // Removes spaces that follow a line break, so "a\n   b" becomes "a\nb".
            text = Pattern.compile("\n +")
                    .matcher(text)
                    .replaceAll("\n")
            val time = o.optString("time")
            val sourceName = o.optString("source_name")
            val sourcePhoto = o.optString("source_photo")
            // The constructor needs a non-null list, so a post kept only for its playlist or
            // reposts gets an empty one.
            vkAudios = vkAudios ?: Collections.emptyList<VkAudio>()
            val liked = o.optBoolean("like_my")
            val shared = o.optBoolean("share_my")
            // For an object value such as "-123_456" this gives 456; a value with no '_' throws
            // IndexOutOfBoundsException here.
            val postId = objectSplat[1].toLong()
            val sourceId = o.getLong("source_id")
            val likesAmount = o.optInt("like_num")
            val shareAmount = o.optInt("share_num")

            return Feed(feedId, time, sourceName, sourcePhoto,
                    vkAudios, signer, images,
                    liked, shared, postId,
                    sourceId, text, playlistVk,
                    likesAmount, shareAmount, copyHistory)
        }

        fun parseFeedList(s: String): PagedResponse<Feed> {
            var json = JSONObject(s)

            json = json.getJSONObject("response")

            val arr = json.getJSONArray("items")
            val items = arr.parseList(::parseFeed)

            // The cursor is read from "_nextOffset" first, and "nextOffset" is tried only when
            // that comes back empty.
            var nextFrom = json.optString("_nextOffset")
            if (nextFrom.isEmpty()) {
                nextFrom = json.optString("nextOffset")
            }

            // Defaults to 0 when the total is absent; the raw response string is also passed on to
            // the PagedResponse.
            val count = json.optInt("count_all")

            return PagedResponse(count, nextFrom, items, s)
        }

    }

}
