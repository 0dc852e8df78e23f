package air.stellio.player.backup.prefs.component.block

/**
 * The VK section's settings and saved places.
 */
class VkBlock(enabled: Boolean) : ComponentBlock(enabled) {
    override fun owns(key: String) = key.startsWith("vk_") || key.startsWith("state.vk") || key == "recentlyListenedVk"
}
