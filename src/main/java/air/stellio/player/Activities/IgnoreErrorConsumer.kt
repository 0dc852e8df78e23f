package air.stellio.player.Activities

import io.reactivex.functions.Consumer

/**
 * Drops every Throwable passed to it; one shared instance serves all callers.
 */
object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        // errors are deliberately ignored
    }
}
