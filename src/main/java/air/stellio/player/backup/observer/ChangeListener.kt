package air.stellio.player.backup.observer

/**
 * Hears that the data under key (a database or preferences file name) changed.
 */
interface ChangeListener {
    fun onDataChanged(key: String)
}
