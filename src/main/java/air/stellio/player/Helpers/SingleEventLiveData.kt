/*
 * LiveData that hands each set or posted value to observers at most once. setValue and postValue
 * raise a pending flag, and each observer's wrapper clears it atomically before forwarding.
 * Redelivery of the last value, as when a new observer subscribes, is dropped, and among several
 * observers only the first to run receives it.
 */
package air.stellio.player.Helpers

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import java.util.concurrent.atomic.AtomicBoolean

class SingleEventLiveData<T> : MutableLiveData<T>() {
    private val pending = AtomicBoolean(false)

    override fun setValue(value: T) {
        pending.set(true)
        super.setValue(value)
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner,
                Observer<T> { t ->
                    if (pending.compareAndSet(true, false)) {
                        observer.onChanged(t)
                    }
                })
    }

    override fun postValue(value: T) {
        pending.set(true)
        super.postValue(value)
    }

    companion object
}
