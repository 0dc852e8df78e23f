package air.stellio.player.vk.fragments

import org.json.JSONObject

/**
 * A post's like and share counters and the user's own marks, as returned after a like or repost.
 */
class LikeRepostInfo(val likesAmount: Int, val shareAmount: Int, val liked: Boolean, val shared: Boolean) {

    override fun toString(): String =
        "LikeRepostInfo(likesAmount=$likesAmount, shareAmount=$shareAmount, liked=$liked, shared=$shared)"

    companion object {
        // Same keys as a feed item: like_num, share_num, like_my, share_my under "response".
        fun parseLikeRepostInfo(s: String): LikeRepostInfo {
            val json = JSONObject(s).getJSONObject("response")
            return LikeRepostInfo(
                json.optInt("like_num"),
                json.optInt("share_num"),
                json.optBoolean("like_my"),
                json.optBoolean("share_my")
            )
        }
    }
}
