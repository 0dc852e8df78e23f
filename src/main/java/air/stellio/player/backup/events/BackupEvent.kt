package air.stellio.player.backup.events

/**
 * Sticky event: the backed-up data under key changed since the last backup.
 */
class BackupEvent(val key: String)
