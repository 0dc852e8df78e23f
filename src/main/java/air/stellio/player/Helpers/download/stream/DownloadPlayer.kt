/*
 * Drives a DownloadStream that downloads a URL into a buffer file supplied by BufferFileListener,
 * and turns the stream's states into PlayerEvent notifications. restart, which scheduled retries
 * also run, releases the old stream, asks for a file and emits Started. It then starts and plays a
 * fresh stream, or schedules another retry. The player listens to its own stream: FileReady
 * becomes BufferReady and Stopped becomes Failed. Length, buffered time and downloaded bytes are
 * kept as running maxima, so they stay valid after the stream is released.
 */
package air.stellio.player.Helpers.download.stream

import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.download.buffer.BassPlayer2
import air.stellio.player.Helpers.download.buffer.PlayerState
import air.stellio.player.Helpers.download.buffer.StateListener
import java.io.File
import kotlin.math.max

class DownloadPlayer(private val mUrl: String, private val mBufferFileListener: DownloadPlayer.BufferFileListener):
    BassPlayer2<DownloadPlayer.PlayerEvent, DownloadStream>(), StateListener<DownloadStream.StreamState> {

    private var file: File? = null
    private var bufferedSeconds = 0.0
    private var lengthSeconds = 0.0
    private var lengthBytes = 0L

    private var downloadedBytes = 0L

    /**
     * Running maximum: if the stream is gone and the base returns 0.0, a previously seen 30 s
     * stays 30 s.
     */
    private fun updateBufferedSeconds() {
        bufferedSeconds = max(super.getBufferedSeconds(), this.bufferedSeconds)
    }

    private fun updateDownloadedBytes() {
        downloadedBytes = max(getStream()?.getDownloadedBytes() ?: 0L, this.downloadedBytes)
    }

    private fun updateLengthBytes() {
        lengthBytes = max(super.getLengthBytes(), this.lengthBytes)
    }

    private fun updateLengthSeconds() {
        lengthSeconds = max(super.getLengthSeconds(), this.lengthSeconds)
    }

    override fun getLengthBytes(): Long {
        updateLengthBytes()
        return lengthBytes
    }

    override fun getLengthSeconds(): Double {
        updateLengthSeconds()
        return lengthSeconds
    }

    override fun restart() {
        try {
            super.restart()
            file = mBufferFileListener.getFile()
            notifyState(PlayerEvent.Started(mUrl, file))
            // start runs inside apply before setStream stores the stream, so a stream whose start
            // failed is still stored while the retry waits.
            setStream(DownloadStream(mUrl, file!!).apply {
                setListener(this@DownloadPlayer)
                if (start()) {
                    play()
                } else {
                    scheduleRetry()
                }
            })
        } catch (e: Exception) {
            AppLogger.logError("#BassPlayer Error during recreateStream: ex = $e")
            // Passing the exception means the final onError, after the retries run out, reports
            // it.
            scheduleRetry(error = e)
        }
    }

    override fun getBufferedSeconds(): Double {
        updateBufferedSeconds()
        return bufferedSeconds
    }

    fun getDownloadedBytes(): Long {
        updateDownloadedBytes()
        return downloadedBytes
    }

    private var fileReady = false
    private var failed = false
    fun isPlayable() = !fileReady && !failed

    fun pause() {
        getStream()?.pause()
    }

    /**
     * With a zero length this is NaN when nothing is buffered and infinite otherwise.
     */
    val progressRatio get() = getBufferedSeconds() / getLengthSeconds()
    /**
     * Pairs the downloaded bytes with those bytes divided by progressRatio. For example, 1,000,000
     * bytes at 0.25 gives 4,000,000. While the ratio is not above zero, the length in bytes is used.
     */
    val progress get() = getDownloadedBytes().let { bytes ->
        val ratio = progressRatio
        bytes to (if (ratio > 0.0) bytes.calculateTime(ratio) else getLengthBytes())
    }

    fun Long.calculateTime(ratio: Double) = (toDouble() / ratio).toLong()

    fun play() {
        getStream()?.play()
    }

    fun togglePlayback() {
        if (getStream() == null) {
            restart()
        } else {
            play()
        }
    }

    override fun onError(error: Exception?) {
        failed = true
        notifyState(PlayerEvent.Failed(error))
    }

    override fun onStateChanged(state: DownloadStream.StreamState) {
        when (state) {
            is DownloadStream.StreamState.FileReady -> {
                fileReady = true
                notifyState(PlayerEvent.BufferReady(state.file))
            }
            // Both an early end of playback and a stopped download arrive as Stopped and mark the
            // player failed.
            DownloadStream.StreamState.Stopped -> onError(null)
        }
    }

    sealed class PlayerEvent : PlayerState {
        class Started(val url: String, val file: File?) : PlayerEvent()
        class BufferReady(val bufferFile: File) : PlayerEvent()
        class Failed(val error: Exception?): PlayerEvent()
    }

    interface BufferFileListener {
        fun getFile(): File
    }
}
