package air.stellio.player.backup.observer

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands each change it hears on to every listener registered with it.
 */
class ListenerRegistry : ChangeListener {
    private val listeners = CopyOnWriteArrayList<ChangeListener>()

    fun register(listener: ChangeListener) {
        listeners.addIfAbsent(listener)
    }

    override fun onDataChanged(key: String) {
        for (listener in listeners) listener.onDataChanged(key)
    }
}
