/*
 * Base for a player that owns one BassStream at a time and rebuilds it after failures. Subclasses
 * create the stream in restart. When something fails they call scheduleRetry, which waits on a
 * Timer, calls restart again and, once the retries are used up, passes the last error to onError.
 * release cancels any pending retry and frees the stream.
 */
package air.stellio.player.Helpers.download.buffer

import air.stellio.player.Helpers.AppLogger
import java.util.Timer
import java.util.TimerTask

abstract class BassPlayer2<STATE: PlayerState, STREAM: BassStream<*>>: StateNotifier<STATE>() {
    private var stream: STREAM? = null
    private var timer: Timer? = null
    /**
     * Shared by every scheduleRetry call and never reset, so at most ten restarts are scheduled;
     * the eleventh call goes to onError.
     */
    private var retriesLeft = 10

    protected fun setStream(value: STREAM?) {
        this.stream = value
    }
    protected fun getStream() = stream

    open fun getLengthBytes() = stream?.getLength()?.first ?: 0L

    open fun getLengthSeconds() = stream?.getLength()?.second ?: 0.0

    abstract fun onError(error: Exception?)

    open fun restart() = release()

    fun release() {
        AppLogger.logError("#BassPlayer release")
        timer?.cancel()
        timer = null
        stream?.release()
        stream = null
    }

    open fun getBufferedSeconds() = stream?.getPosition()?.second ?: 0.0

    protected fun scheduleRetry(delayMillis: Long = 5000L, error: Exception? = null) {
        retriesLeft--
        if (retriesLeft >= 0) {
            timer?.cancel()
            timer = Timer().apply { schedule(object : TimerTask() {
                override fun run() {
                    restart()
                }
            }, delayMillis) }
        } else {
            onError(error)
        }
    }
}
