/*
 * Picks out licence-state preference keys by substring or exact name.
 */
package air.stellio.player.backup.prefs.component.block

/**
 * The licence and purchase state.
 */
class LicenseBlock(enabled: Boolean) : ComponentBlock(enabled) {
    /**
     * Substrings match anywhere, so "promotion" counts too.
     */
    override fun owns(key: String) =
        key.contains("licen") || key.contains("purchase") || key.contains("promo") || key == "activated" ||
                key == "key" || key == "checked_bind_key"
}
