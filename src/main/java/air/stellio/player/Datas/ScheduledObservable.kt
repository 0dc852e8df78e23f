package air.stellio.player.Datas

import air.stellio.player.Utils.Async
import air.stellio.player.Utils.io
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

/**
 * An observable together with where it must run: work that touches the disk or the network is
 * moved to the io scheduler and delivered on the main thread, a value already at hand is delivered
 * at once on the caller's thread.
 */
class ScheduledObservable<T>(val observable: Observable<T>, val scheduleOnIo: Boolean) {

    fun subscribe(onNext: (T) -> Unit, onError: (Throwable) -> Unit): Disposable = subscribe(onNext, onError, null)

    /** [scheduler] replaces the io scheduler for work that must be moved (e.g. Async.bitrateScheduler). */
    fun subscribe(onNext: (T) -> Unit, onError: (Throwable) -> Unit, scheduler: Scheduler?): Disposable =
            (if (scheduler != null && scheduleOnIo) Async.applyScheduler(observable, scheduler) else applySchedulers())
                    .subscribe(Consumer { onNext(it) }, Consumer { onError(it) })

    companion object {
        fun <T> fromValue(value: T): ScheduledObservable<T> = ScheduledObservable(Observable.just(value), false)
    }
}

fun <T> ScheduledObservable<T>.applySchedulers(): Observable<T> = if (scheduleOnIo) observable.io() else observable
