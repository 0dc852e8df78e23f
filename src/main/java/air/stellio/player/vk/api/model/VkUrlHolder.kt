/*
 * Parses a JSON response into id, owner and url holders. Two holders count as equal when their id
 * and ownerId match, and url is ignored.
 */
package air.stellio.player.vk.api.model

import air.stellio.player.vk.api.parseListWithIndex
import air.stellio.player.vk.plugin.VkPluginHelper

import org.json.JSONObject

class VkUrlHolder(val id: Long, val ownerId: Long, val url: String? = null) {
    companion object {
        fun parse(content: String): ArrayList<VkUrlHolder> {
            val json = JSONObject(content)
            // When a top-level isBroadcast flag is present, parsing also passes it to
            // VkPluginHelper.
            if (json.has("isBroadcast")) {
                VkPluginHelper.setBroadcast(json.getBoolean("isBroadcast"))
            }
            // Each element of response.list is itself an array read by position: 0 is id, 1 is
            // ownerId, 2 is url.
            return json.getJSONObject("response").getJSONArray("list").parseListWithIndex { pos ->
                val item = getJSONArray(pos)
                VkUrlHolder(item.getLong(0),
                        item.getLong(1),
                        item.getString(2))
            }
        }
    }

    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        if (obj == null || javaClass != obj.javaClass) {
            return false
        }
        val other = obj as VkUrlHolder?
        return id == other!!.id && ownerId == other.ownerId
    }

    override fun hashCode(): Int {
        // Uses the same two fields as equals, so holders that differ only in url hash alike; for
        // example, id 5 and owner 2 give 5*31+2 = 157.
        return id.hashCode() * 31 + ownerId.hashCode()
    }

    override fun toString(): String {
        return "VkUrlHolder(id=$id, ownerId=$ownerId, url=$url)"
    }
}
