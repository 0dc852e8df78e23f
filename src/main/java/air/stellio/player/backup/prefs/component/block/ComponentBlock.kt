package air.stellio.player.backup.prefs.component.block

/**
 * The preference keys of one kind of data, kept in the backup only when enabled.
 */
abstract class ComponentBlock(val enabled: Boolean) {
    abstract fun owns(key: String): Boolean
}
