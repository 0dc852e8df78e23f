/*
 * Streams a URL through BASS as a decoding channel and copies every downloaded chunk into the
 * buffering file. It wraps that channel in a muted tempo stream, and play and pause act on the
 * tempo stream. The source handle is what BassStream receives, so position, length and the end
 * sync refer to the source. Ending near the full length marks the file ready and emits FileReady;
 * an early end or a write failure emits Stopped.
 */
package air.stellio.player.Helpers.download.stream

import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.download.buffer.BassStream
import air.stellio.player.Helpers.download.buffer.PlayerState
import com.un4seen.bass.BASS
import com.un4seen.bass.BASS_FX
import java.io.File
import java.io.IOException
import java.nio.channels.FileChannel

class DownloadStream(private val mUrl: String, private val mBufferingFile: File): BassStream<DownloadStream.StreamState>() {
    private var fileChannel: FileChannel? = null
    private var streamHandle: Int = 0
    private var downloadedBytes = 0L
    private var fileReady = false

    /**
     * Once the file is ready, position reports the full length, so the buffered time equals the
     * whole track.
     */
    override fun getPosition() =
        if (fileReady)
            getLength() ?: super.getPosition()
        else
            super.getPosition()

    override fun onNearEnd() {
        fileReady = true
        notifyState(StreamState.FileReady(mBufferingFile))
    }
    override fun onEarlyEnd() = notifyState(StreamState.Stopped)

    override fun release() {
        try {
            if (streamHandle != 0) {
                // Freeing the tempo stream also frees the source, because the tempo stream was
                // created with BASS_FX_FREESOURCE.
                BASS.BASS_ChannelRemoveSync(getChannelHandle(), getSyncId())
                BASS.BASS_StreamFree(streamHandle)
                streamHandle = 0
            }
        } catch (e: Exception) {
            AppLogger.logException("Error during release player", e)
            // An error here returns before the file channel is closed.
            return
        }
        try {
            fileChannel?.close()
        } catch (e: Exception) {}
    }

    fun getDownloadedBytes() = downloadedBytes

    fun pause() = pauseChannel(streamHandle)
    fun play() = playChannel(streamHandle)

    override fun createChannel(flags: Int): Int? {
        // Each start discards the previous buffer and opens a new, empty file.
        mBufferingFile.delete()
        fileChannel = mBufferingFile.outputStream().channel
        if (mUrl.isNotBlank() && fileChannel?.isOpen == true) {
            val handle = BASS.BASS_StreamCreateURL(mUrl, 0, flags or BASS.BASS_STREAM_DECODE,
                BASS.DOWNLOADPROC { buffer, length1, _ ->
                    val stopDownload = {
                        AppLogger.logError("#BassPlayer stopDownload")
                        release()
                        notifyState(StreamState.Stopped)
                    }
                    try {
                        if (fileChannel?.isOpen == true) {
                            AppLogger.logError("#BassPlayer load length = $length1")
                            // Null buffers and zero-length calls are skipped; only real chunks are
                            // counted and written.
                            if (buffer != null && length1 != 0) {
                                downloadedBytes += length1
                                fileChannel?.write(buffer)
                            }
                        } else {
                            AppLogger.logError("#BassPlayer fileChannel is closed")
                            stopDownload()
                        }
                    } catch (e: IOException) {
                        AppLogger.logError("#BassPlayer error during loading")
                        stopDownload()
                    }
                }, null)
            if (handle == 0)
                return null

            // If the tempo stream cannot be created, the source is freed here, since nothing else
            // owns it yet.
            streamHandle = BASS_FX.BASS_FX_TempoCreate(handle, BASS_FX.BASS_FX_FREESOURCE)
            if (streamHandle == 0)
                BASS.BASS_StreamFree(handle)
            if (streamHandle == 0 || !BASS.BASS_ChannelSetAttribute(streamHandle, BASS_FX.BASS_ATTRIB_TEMPO,
                    5000f) || !BASS.BASS_ChannelSetAttribute(streamHandle, BASS.BASS_ATTRIB_VOL, 0f))
                return null

            return handle
        }
        return null
    }

    sealed class StreamState: PlayerState {
        class FileReady(val file: File): StreamState()

        object Stopped: StreamState()
    }
}
