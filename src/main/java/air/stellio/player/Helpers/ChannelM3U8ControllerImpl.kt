/*
 * Plays a stream that is still being downloaded into bufferFile. When a channel ends, or when a
 * seek goes past what has been written, the channel's stream is freed and rebuilt from the grown
 * file, and the saved position and play state are restored. The download controller is marked with
 * flag 1 while this object uses it, and it reports blocks and errors through onBlockReady and
 * onError. attachChannel must run before anything touches channel, and saveAfterInitParam must run
 * before a rebuild can start the channel; otherwise the rebuild is retried on a 3000 ms Timer.
 * freed, which onFreeChannel or onFadeOut sets, stops every later rebuild.
 */
package air.stellio.player.Helpers

import air.stellio.player.App
import air.stellio.player.Helpers.download.DownloadControllerFactory
import air.stellio.player.Services.PlayingService
import com.un4seen.bass.BASS
import java.io.File
import java.util.Timer
import kotlin.concurrent.schedule
import kotlin.math.max

class ChannelM3U8ControllerImpl(
    url: String,
    private val bufferFile: File,
    createChannel: (((openForSpeed: Boolean) -> Int) /*createStreamFromFile*/) -> Channel
) : PlaybackController {
    /**
     * Opens bufferFile with a flag that is always set, plus 2097152 when the caller asks for
     * openForSpeed. It installs the new stream into the existing channel object, applies tempo,
     * then starts it with the saved parameters. afterInitParam must be non-null, which
     * recreateStream checks first.
     */
    private val createNewChannel = {
        channel.setChannel(createChannel { openForSpeed ->
            BASS.BASS_StreamCreateFile(
                bufferFile.absolutePath, 0, 0,
                (if (openForSpeed) 2097152 else 0) or 0x40000000
            )
        })

        applyEqualizer()

        afterInitParam!!.apply {
            channel.start(
                crossfadeLength, setUpEffects, startTime, endTime,
                syncGapless, skipEffects
            )
        }

    }
    /**
     * The listeners read onBlockReady and onError at call time, so setters called after
     * construction still take effect.
     */
    private val downloadController =
        DownloadControllerFactory.getOrCreate(url, bufferFile).apply {
            addFlag(1)
            // channel.markPaused() runs before onBlockReady is called.
            addCompletionListener { file, isComplete ->
                channel.markPaused()
                onBlockReady?.invoke(file, isComplete)
            }
            addErrorListener { e ->
                onError?.invoke(e)
            }
        }
    private var onBlockReady: ((File, Boolean) -> Unit)? = null
    private var onError: ((Exception) -> Unit)? = null
    private var recreateTimer: Timer? = null
    private var wasPlaying = false
    private var freed = false
    private var afterInitParam: AfterInitParam? = null
    // чтобы не создавать канал бесконечно, если канал не создается
    private var retriesLeft = 10
    private var positionSec: Double? = null

    private lateinit var channel: PlayerControls

    override fun onPauseChannel() {
        logMessage("onPauseChannel")
        wasPlaying = false
    }

    /**
     * When isStreaming reports true, the position is clamped to at least 0 and saved. wasPlaying
     * is forced on so that the rebuilt stream resumes, and a rebuild is scheduled after 3000 ms.
     */
    override fun onChannelEnded() {
        if (isDownloadComplete()) {
            // Сохраняем для того, чтобы при следующем создании канала к нему перейти
            positionSec = max(channel.positionSeconds, 0.0)
            wasPlaying = true
            logMessage("onChannel was completed, so try recreate, position=$positionSec, isPlaying=${isChannelPlaying()}")
            recreateStreamAfterTimeout()
        } else {
            logMessage("download channel is completed or has error, so complete source channel")
            channel.notifyEnded()
        }
    }

    override fun onPlayChannel() {
        logMessage("onPlayChannel")
        wasPlaying = true
    }

    /**
     * Cancels any pending rebuild and gives flag 1 back to the download controller.
     */
    override fun onFreeChannel() {
        logMessage("onFreeChannel")
        freed = true
        cancelRecreateTimer()
        downloadController.removeFlagAndCheck(1)
        downloadController.releaseFlag(1)
    }

    /**
     * Only sets freed, so a pending timer still fires, but recreateStream then returns at once.
     */
    override fun onFadeOut() {
        freed = true
    }

    override fun saveAfterInitParam(
        crossfadeLength: Int,
        setUpEffects: Boolean,
        startTime: Int,
        endTime: Int,
        syncGapless: Boolean,
        skipEffects: Boolean
    ) {
        logMessage("saveAfterInitParam")
        afterInitParam =
            AfterInitParam(
                crossfadeLength,
                setUpEffects,
                startTime,
                endTime,
                syncGapless,
                skipEffects
            )
    }

    /**
     * A channel that is already released gets a timed rebuild straight away.
     */
    override fun attachChannel(channel: PlayerControls) {
        this.channel = channel

        if (channel.isReleased) {
            recreateStreamAfterTimeout()
        }
    }

    override fun seekTo(position: Int) {
        val channelLengthSec = channel.lengthSeconds

        logMessage("seekTo positionSec=$position, channelLengthSec=$channelLengthSec")

        // Example: with position 120 and channel.lengthSeconds 90, 120.0 is saved and the stream is
        // rebuilt from the longer file.
        if (channelLengthSec > position) {
            channel.seekTo(position)
        } else {
            positionSec = position.toDouble()
            recreateStream()
        }
    }

    override fun getLength() = downloadController.getLength()

    /**
     * The controller's progress is scaled by 2000, so 0.5 gives 1000.
     */
    override fun getDownloadProgress(): Int = (2000 * downloadController.getProgress()).toInt()

    fun setOnBlockReady(block: ((File, isComplete: Boolean) -> Unit)) {
        onBlockReady = block
    }

    fun setOnError(block: ((Exception) -> Unit)) {
        onError = block
    }

    fun isDownloadComplete() = downloadController.isStreaming()

    fun startDownload() {
        downloadController.retry()
        logMessage("start download")
    }

    /**
     * wasPlaying covers a channel that has stopped at the end of the buffered data while the user
     * still had it playing.
     */
    private fun isChannelPlaying() = channel.isPlaying || wasPlaying

    private fun recreateStream() {
        logMessage("recreate stream")

        if (freed) {
            return
        }

        cancelRecreateTimer()

        if (afterInitParam == null) {
            recreateStreamAfterTimeout()
            return
        }

        // The play state is read before freeStream so that it reflects the old stream.
        val isPlaying = isChannelPlaying()
        channel.freeStream()

        createNewChannel()

        // The rebuild succeeds only if the state was restored and the new channel is not released.
        // Success resets retriesLeft; any other outcome schedules another attempt.
        if (restorePositionAndState(isPlaying)) {
            if (!channel.isReleased) {
                // все, заполнили статус трека и больше не нужно
                retriesLeft = 10
                return
            }
        }

        recreateStreamAfterTimeout()
    }

    /**
     * A stored value of 100 leaves the tempo unchanged. Any other value is applied to the player's
     * current stream handle.
     */
    private fun applyEqualizer() {
        val equalizer = App.pref.getInt("equal21", 100)
        if (equalizer != 100) {
            PlayingService.player.setTempo(PlayingService.player.streamHandle, equalizer)
        }
    }

    /**
     * A saved position is applied only when it is above 0. Play is called only if the stream was
     * playing. positionSec is cleared only on success, so a failed playStream keeps the position
     * for the next attempt.
     */
    private fun restorePositionAndState(isPlaying: Boolean): Boolean {
        logMessage("restorePositionAndState, position=$positionSec, isPlaying=$isPlaying")

        positionSec?.also {
            if (it > 0)
                channel.setPositionSeconds(it)
        }
        val restored = if (isPlaying) channel.playStream() else true
        if (restored) {
            positionSec = null
        }

        return restored
    }

    private fun cancelRecreateTimer() {
        recreateTimer?.cancel()
        recreateTimer = null
    }

    /**
     * retriesLeft starts at 10, so the first ten calls in a row schedule attempts and the eleventh
     * ends the channel instead.
     */
    private fun recreateStreamAfterTimeout(timeout: Long = 3000) {
        logMessage("recreateStreamAfterTimeout")

        if (freed) {
            return
        }

        retriesLeft--
        if (retriesLeft < 0) {
            channel.notifyEnded()
            return
        }

        cancelRecreateTimer()
        recreateTimer = Timer().also {
            it.schedule(timeout) { recreateStream() }
        }
    }

    private fun logMessage(message: String) {
        // channel is lateinit, so reading it before attachChannel throws; the catch then logs 0 in
        // place of the hash code.
        val hashCode = try {
            channel.hashCode()
        } catch (ex: Exception) {
            0
        }
        AppLogger.logError("#BassPlayerSource $hashCode -  $message")
    }

    data class AfterInitParam(
        val crossfadeLength: Int,
        val setUpEffects: Boolean,
        val startTime: Int,
        val endTime: Int,
        val syncGapless: Boolean,
        val skipEffects: Boolean
    )
}
