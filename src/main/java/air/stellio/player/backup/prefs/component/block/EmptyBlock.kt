package air.stellio.player.backup.prefs.component.block

/**
 * Owns no key, so the group's switch decides for all of them.
 */
class EmptyBlock : ComponentBlock(false) {
    override fun owns(key: String) = false
}
