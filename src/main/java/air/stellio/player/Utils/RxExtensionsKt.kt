/*
 * RxJava helpers. io runs work on a background scheduler and delivers results on the Android main
 * thread. subscribeEmpty subscribes while ignoring values and consuming errors. debounceFirst
 * passes an item at once and then drops items for a while.
 */
package air.stellio.player.Utils

import air.stellio.player.Helpers.AppLogger

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

fun Completable.io(scheduler: Scheduler = Schedulers.io()): Completable {
    return subscribeOn(scheduler)
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Errors are always consumed, even when errorMsg is null and nothing is logged.
 */
fun Completable.subscribeEmpty(errorMsg: String? = null): Disposable {
    return subscribe(NoOpAction, Consumer {
      if (errorMsg != null) {
        AppLogger.logException(errorMsg, it)
      }
    })
}

fun <T> Observable<T>.subscribeEmpty(errorMsg: String? = null): Disposable {
  return subscribe(NoOpConsumer, Consumer {
    if (errorMsg != null) {
      AppLogger.logException(errorMsg, it)
    }
  })
}

private object NoOpAction : io.reactivex.functions.Action {
    override fun run() {}
}
private object NoOpConsumer : Consumer<Any?> {
  override fun accept(any: Any?) {}
}

fun <T> Observable<T>.debounceFirst(time: Long, unit: TimeUnit): Observable<T> {
  return compose(DebounceFirstTransformer(time, unit))
}

fun <T> Observable<T>.io(scheduler: Scheduler = Schedulers.io()): Observable<T> {
    return subscribeOn(scheduler)
            .observeOn(AndroidSchedulers.mainThread())
}

operator fun CompositeDisposable.plusAssign(disposable: Disposable) {
  add(disposable)
}

private class DebounceFirstTransformer<T>(
    private val time: Long,
    private val unit: TimeUnit
) : ObservableTransformer<T, T> {

    /**
     * Shares one upstream subscription. The first item is emitted at once, then each later item
     * starts a timer, and the first timer to fire silently closes the window before repeatWhen
     * starts over. Example with time 300 ms and items at 0, 100, 200 and 500 ms: 0 passes, the
     * timer started at 100 fires at 400, so 100 and 200 are dropped, and 500 passes.
     */
    override fun apply(observable: Observable<T>): Observable<T> =
            observable.publish(object : Function<Observable<T>, ObservableSource<T>> {
                override fun apply(observablePublished: Observable<T>): Observable<T> =
                        observablePublished.take(1).concatWith(
                                observablePublished.flatMap(DebounceFlatMapper())
                                        .take(1).ignoreElements()
                        )
                        .repeatWhen(NotifierMapper(observablePublished))
            })

    private inner class DebounceFlatMapper : Function<T, ObservableSource<T>> {
        // Turns an item into a delayed signal that carries that item.
        override fun apply(value: T & Any): ObservableSource<T> =
                Observable.timer(time, unit).map(ValueMapper(value))
    }

    private class NotifierMapper<T1> constructor(
        private val source: Observable<T1>
    ) : Function<Observable<Any>, ObservableSource<*>> {
        /**
         * Repetition stops once the shared source completes, which completes the output.
         */
        override fun apply(objectObservable: Observable<Any>): ObservableSource<*> =
                objectObservable.takeUntil(source.ignoreElements().toObservable<T1>())
    }

    private class ValueMapper<R> constructor(private val value: R) : Function<Long, R> {
        override fun apply(aLong: Long): R = value
    }
}
