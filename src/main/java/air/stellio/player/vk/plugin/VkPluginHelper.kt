package air.stellio.player.vk.plugin

import air.stellio.player.App

/**
 * Keeps the "show the playing track in the VK status" flag that the VK pages report.
 */
object VkPluginHelper {
    const val KEY_BROADCAST = "vk_broadcast"

    val isBroadcast: Boolean
        get() = App.pref.getBoolean(KEY_BROADCAST, false)

    fun setBroadcast(broadcast: Boolean) {
        App.pref.edit().putBoolean(KEY_BROADCAST, broadcast).apply()
    }
}
