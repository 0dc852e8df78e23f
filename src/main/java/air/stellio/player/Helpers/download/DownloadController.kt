/*
 * Wraps a DownloadPlayer for url, supplies bufferFile to it through getFile and listens to its
 * state events. A BufferReady event calls every completion listener with the file and whether flag
 * 0 is held. A Failed event calls every error listener. Integer flags in activeFlags record who
 * still uses the download. Removing the last flag either deletes the buffer file (releaseFlag) or
 * fires the idle callback and restarts the stream 10 ms later (removeFlagAndCheck).
 */
package air.stellio.player.Helpers.download

import air.stellio.player.App
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.download.buffer.StateListener
import air.stellio.player.Helpers.download.stream.DownloadPlayer
import java.io.File

class DownloadController(
    val url: String,
    private val bufferFile: File
) : DownloadPlayer.BufferFileListener,
    StateListener<DownloadPlayer.PlayerEvent> {

    private val stream: DownloadPlayer

    private var idleCallback: (() -> Unit)? = null
    /**
     * This is a list, not a set: a flag added twice needs two removals, because -= drops one
     * occurrence.
     */
    private val activeFlags = mutableListOf<Int>()

    private val completionListeners = mutableListOf<(File, Boolean) -> Unit>()
    private val errorListeners = mutableListOf<(Exception) -> Unit>()

    init {
        stream = DownloadPlayer(url, this).also {
            it.setListener(this)
        }
    }

    override fun getFile() = bufferFile

    fun getDownloadedBytes() = stream.getDownloadedBytes()

    fun getProgress() = stream.progressRatio

    fun getByteProgress() = stream.progress

    fun getLength() = stream.getLengthBytes() to stream.getLengthSeconds()

    fun isWaiting() = 0 in activeFlags

    fun isPaused() = 1 in activeFlags

    fun isStreaming() = stream.isPlayable()

    fun pause() {
        // Skipped while flag 1 is held, which isPaused treats as already paused.
        if (!isPaused()) {
            stream.pause()
        }
    }

    fun resume() {
        stream.play()
    }

    fun retry() {
        stream.togglePlayback()
    }

    fun setIdleCallback(block: () -> Unit) {
        idleCallback = block
    }

    fun addErrorListener(block: (Exception) -> Unit) {
        errorListeners.add(block)
    }

    fun addCompletionListener(block: (File, Boolean) -> Unit) {
        completionListeners.add(block)
    }

    fun addFlag(flag: Int) {
        activeFlags += flag
    }

    /**
     * When no flags remain, this deletes the buffer file, but it neither calls the idle callback
     * nor restarts the stream.
     */
    fun releaseFlag(flag: Int) {
        removeFlag(flag)

        if (activeFlags.isEmpty()) {
            bufferFile.delete()
        }
    }

    fun removeFlagAndCheck(flag: Int) {
        removeFlag(flag)
        restartStreamIfIdle()
    }

    fun removeFlag(flag: Int) {
        activeFlags -= flag
    }

    private fun restartStreamIfIdle() {
        if (activeFlags.isEmpty()) {
            // The callback runs at once, before the delayed restart, so the factory forgets this
            // controller first.
            idleCallback?.invoke()

            // Once no flags remain, the stream is restarted shortly afterwards
            App.handler.postDelayed({
                stream.pause()
                stream.restart()
            }, 10)
        }
    }

    override fun onStateChanged(state: DownloadPlayer.PlayerEvent) {
        if (state is DownloadPlayer.PlayerEvent.Started) {
            AppLogger.logError(
                "#BassPlayer" + " recreate download: " +
                    "url = ${state.url}, " +
                    "bufferFile = ${state.file?.absolutePath}"
            )
        } else if (state is DownloadPlayer.PlayerEvent.BufferReady) {
            AppLogger.logError("#BassPlayer download completed")

            // Samples the flags at completion time: with flags [0, 1] this is true, and with [1]
            // it is false.
            val volumeIsSafe = isWaiting()

            for (callback in completionListeners) {
                callback(state.bufferFile, volumeIsSafe)
            }
        } else if (state is DownloadPlayer.PlayerEvent.Failed) {
            AppLogger.logError("#BassPlayer download error: ex = ${state.error}")

            for (callback in errorListeners) {
                // A Failed event with no error still reaches the listeners, as an
                // IllegalStateException.
                callback(state.error ?: IllegalStateException("download stopped"))
            }
        }
    }

}
