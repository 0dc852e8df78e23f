/*
 * Any preference key containing "cover", at any position, follows the cover switch.
 */
package air.stellio.player.backup.prefs.component.block

/**
 * The cover settings.
 */
class CoverBlock(enabled: Boolean) : ComponentBlock(enabled) {
    override fun owns(key: String) = key.contains("cover")
}
