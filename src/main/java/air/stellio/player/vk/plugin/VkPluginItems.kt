/*
 * Maps a VK list item id to a fixed analytics key and to a localized section title, with several
 * ids sharing one name.
 */
package air.stellio.player.vk.plugin

import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper

/**
 * Names of the VK list items (VkState.itemId): a fixed key for analytics and the section title.
 */
object VkPluginItems {

    /**
     * Ids not listed get a key built from the number; for example, 5 gives "item_5".
     */
    fun getName(itemId: Int): String = when (itemId) {
        0, 8, 18 -> "my_music"
        1, 10, 13, 26 -> "playlists"
        2 -> "friends"
        3 -> "groups"
        6 -> "saved"
        7 -> "wall"
        15 -> "recommended"
        16 -> "popular"
        17 -> "search"
        21, 22, 23 -> "news"
        else -> "item_$itemId"
    }

    /**
     * Id 7 differs from getName here: its key is "wall" but its title is My music. Ids not listed
     * give an empty title.
     */
    fun getStringById(itemId: Int): String = when (itemId) {
        0, 7, 8, 18 -> ResourcesHelper.getString(R.string.My_music)
        1, 10, 13, 26 -> ResourcesHelper.getString(R.string.Playlists)
        2 -> ResourcesHelper.getString(R.string.Friends)
        3 -> ResourcesHelper.getString(R.string.Groups)
        6 -> ResourcesHelper.getString(R.string.saved)
        15 -> ResourcesHelper.getString(R.string.recommended)
        16 -> ResourcesHelper.getString(R.string.popular)
        17 -> ResourcesHelper.getString(R.string.search)
        21, 22, 23 -> ResourcesHelper.getString(R.string.news)
        else -> ""
    }
}
