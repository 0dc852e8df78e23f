package air.stellio.player.backup.prefs.component.block

/**
 * Decides which keys of a preferences file go into the backup: a key a block owns follows that
 * block's switch, any other key the group's own.
 */
class ComponentGroup(private val enabled: Boolean, private val blocks: List<ComponentBlock>) {
    fun includes(key: String): Boolean = blocks.firstOrNull { it.owns(key) }?.enabled ?: enabled
}
