/*
 * Turns raw clicks into a throttled stream: onClick pushes each view into a subject, and the
 * subscription made at construction forwards only the first click of every debounceMs window to
 * onViewClick on the main thread.
 */
package air.stellio.player.Helpers

import android.view.View

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

internal abstract class RxDebouncedClickListener(debounceMs: Long) : View.OnClickListener {

    private val clickSubject = PublishSubject.create<View>()

    init {
        clickSubject
            .throttleFirst(debounceMs, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<View> { view -> onViewClick(view) })
    }

    override fun onClick(v: View) {
        clickSubject.onNext(v)
    }

    abstract fun onViewClick(view: View)
}
