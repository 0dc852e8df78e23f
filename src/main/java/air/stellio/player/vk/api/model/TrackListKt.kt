/*
 * Flattens paged feed posts into one audio list, skipping the posts whose indexes appear in
 * duplicateItems.
 */
package air.stellio.player.vk.api.model

fun PagedResponse<Feed>.getTracks(duplicateItems: List<Int>): List<VkAudio> {
    val items = ArrayList<VkAudio>()
    for (i in 0 until this.items.size) {
        // Indexes are positions in this.items, and contains scans the whole list for each post.
        if (duplicateItems.contains(i)) continue
        val item = this.items[i]
        items.addAll(item.vkAudios)
        items.addAll(item.playlistVk?.audios ?: emptyList())
        // Reposted entries in copyHistory add their audios after the post's own audios.
        item.copyHistory?.forEach {
            items.addAll(it.vkAudios)
            items.addAll(it.playlistVk?.audios ?: emptyList())
        }
    }

    return items
}
