/*
 * Stores each error into the shared Ref and logs it, so code holding the same Ref can check for an
 * error after the stream ends.
 */
package air.stellio.player.Dialogs

import air.stellio.player.Helpers.AppLogger

import io.reactivex.functions.Consumer

import kotlin.jvm.internal.Ref

internal class ErrorCaptureConsumer(private val ref: Ref.ObjectRef<Throwable?>) :
    Consumer<Throwable> {
    override fun accept(element: Throwable) {
        ref.element = element
        AppLogger.logException("Error during get data", element)
    }
}
