package air.stellio.player.Datas

import androidx.lifecycle.ViewModel

/**
 * Keeps a screen's loaded data across configuration changes. When the owner is gone for good,
 * onRelease lets subclasses free what the data holds before it is dropped.
 */
open class DataViewModel<T> : ViewModel() {
    var data: T? = null

    open fun onRelease() {
    }

    override fun onCleared() {
        super.onCleared()
        onRelease()
        data = null
    }
}
