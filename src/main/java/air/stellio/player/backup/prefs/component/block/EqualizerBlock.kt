package air.stellio.player.backup.prefs.component.block

/**
 * The equalizer and sound effect settings ("equal…" bands, "btn…" switches, power effects).
 */
class EqualizerBlock(enabled: Boolean) : ComponentBlock(enabled) {
    override fun owns(key: String) = key.startsWith("equal") || key.startsWith("btn") || key == "powereffects"
}
