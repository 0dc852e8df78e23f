/*
 * Holds the app's shared background executors and small RxJava helpers that run work off the main
 * thread and deliver results on it.
 */
package air.stellio.player.Utils

import air.stellio.player.Helpers.NamedThreadFactory
import android.annotation.SuppressLint
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object Async {

    /**
     * One worker thread with an unbounded queue, so submitted tasks run one at a time in
     * submission order.
     */
    val executor: ThreadPoolExecutor =
        ThreadPoolExecutor(
            1, 1, 0L,
            TimeUnit.MILLISECONDS, LinkedBlockingQueue(), NamedThreadFactory(),
            ThreadPoolExecutor.AbortPolicy()
        )
    /**
     * Created on first use; all database work then runs on this one thread, one task after
     * another.
     */
    private val dbSchedulerLazy: Lazy<Scheduler> = lazy {
        Schedulers.from(Executors.newSingleThreadExecutor())
    }

    private val bitrateSchedulerLazy: Lazy<Scheduler> = lazy {
        Schedulers.from(Executors.newSingleThreadExecutor())
    }

    val dbScheduler
        get() = dbSchedulerLazy.value

    val bitrateScheduler
        get() = bitrateSchedulerLazy.value

    fun <T> fromCallable(
        callable: Callable<T>,
        scheduler: Scheduler = Schedulers.io()
    ): Observable<T> =
        applyScheduler(Observable.fromCallable(callable), scheduler)

    /**
     * subscribeOn picks where the source runs, and observeOn moves every emission to the main
     * thread.
     */
    fun <T> applyScheduler(
        observable: Observable<T>,
        scheduler: Scheduler = Schedulers.io()
    ): Observable<T> =
        observable.subscribeOn(scheduler)
            .observeOn(AndroidSchedulers.mainThread())

    @SuppressLint("CheckResult")
    fun <T> debounce(time: Long = 50, block: (T) -> Unit): Subject<T> {
        val subject = PublishSubject.create<T>()
        subject.debounce(time, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map { block(it) }
            .subscribe()

        return subject
    }
}
