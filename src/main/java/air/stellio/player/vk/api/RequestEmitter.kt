package air.stellio.player.vk.api

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

// Emits the parsed cached response, if there is one, and then completes.
internal class RequestEmitter<T : Any>(
    private val cached: () -> String?,
    private val parser: (String) -> T
) : ObservableOnSubscribe<T> {
    override fun subscribe(emitter: ObservableEmitter<T>) {
        val cachedData = cached()
        if (!cachedData.isNullOrEmpty()) {
            emitter.onNext(parser(cachedData))
        }
        emitter.onComplete()
    }
}
