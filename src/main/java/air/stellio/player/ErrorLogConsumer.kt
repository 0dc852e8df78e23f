package air.stellio.player

import air.stellio.player.Utils.ExceptionUtils
import io.reactivex.functions.Consumer

object ErrorLogConsumer : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        ExceptionUtils.printDebug(e)
    }
}
