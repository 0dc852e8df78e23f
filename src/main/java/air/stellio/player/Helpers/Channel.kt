/*
 * Wraps one BASS stream handle and drives its playback. start() lets an attached
 * PlaybackController store the arguments, then setupStream computes the segment length and end
 * position, registers end syncs and estimates the bitrate, and handleStartState seeks, applies
 * listener effects and fades in. An attached controller supplies length, seeking, download
 * progress and end handling in place of BASS queries. Registered syncs are tracked in endSyncs so
 * the stop and free paths remove them before the handle goes away.
 */
package air.stellio.player.Helpers

import air.stellio.player.App
import air.stellio.player.Datas.main.UrlData
import air.stellio.player.Services.PlayingService
import air.stellio.player.Views.StellioWave
import air.stellio.player.vk.helpers.AudioLengthHelper
import android.os.Handler
import com.un4seen.bass.BASS
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

open class Channel(channel: Int, protected val listener: Listener, cacheId: Int, private val data: UrlData<*>, private val isFile: Boolean = false) : MarkerInterface, PlayerControls {

    /**
     * Estimated bitrate from AudioLengthHelper, set at the end of setupStream; it is 0 when the
     * stream length is unknown.
     */
    @Volatile open var streamState: Int = 0

    @Volatile open var frequency: Int = 0

    /**
     * Length in seconds of the segment that plays; for example, start 30 and final position 200
     * give 170.
     */
    @Volatile open var duration = 0
    /**
     * Second in the stream where the segment begins; seeks and progress are offset by it.
     */
    open var startOffset = 0
    var downloader: BassPlayer.BufferingDownloadProc? = null

    /**
     * The first argument is a fade length in milliseconds (start passes its volume argument here)
     * that pulls the end sync earlier. The other positions are in seconds, and playingSecond 0
     * means play to the natural end.
     */
    private fun setupStream(endFading: Int, startPosition: Int, playingSecond: Double, shouldSeekToZeroWithoutFade: Boolean) {
        startOffset = startPosition
        var playingSecondTemp = playingSecond
        var len: Long
        val chanLength: Int
        val progress = controller?.getLength()
        if (progress != null) {
            len = progress.first
            chanLength = progress.second.toInt()
            AppLogger.logDebug("#BassPlayerSource length=$len, lengthSec = $chanLength")
        } else {
            len = BASS.BASS_ChannelGetLength(chan, BASS.BASS_POS_BYTE)
            chanLength = BASS.BASS_ChannelBytes2Seconds(chan, len).toInt()
        }
        // Taken before playingSecondTemp may be replaced below, so it records whether the caller
        // asked to play to the end.
        val seekToZero = playingSecondTemp == 0.0
        if (playingSecondTemp != 0.0) {
            duration = playingSecondTemp.toInt() - startPosition
            len = BASS.BASS_ChannelSeconds2Bytes(chan, playingSecondTemp)
        } else {
            // For example, with no final position, start 40 and a 300 s stream, duration is 260
            // and the end position is the byte offset of 300 s, so the position sync is still set.
            if (startPosition == 0) {
                duration = chanLength
            } else {
                duration = chanLength - startPosition
                playingSecondTemp = chanLength.toDouble()
                len = BASS.BASS_ChannelSeconds2Bytes(chan, chanLength.toDouble())
            }
        }

        // Local files get only the natural end sync, with no early end position or fade cut.
        if (isFile) {
            val syncHandle = BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_END, 0, endSyncProc, null)
            endSyncs[syncHandle] = chan
        } else {
            // No end sync is set here; onSeekProgress gets the byte position 3 s before the end
            // (half the duration when it is 6 s or less), then 0 or the end byte.
            if (shouldSeekToZeroWithoutFade) {
                onSeekProgress(len - BASS.BASS_ChannelSeconds2Bytes(chan, (if (duration > 6) 3 else duration / 2).toDouble()), if (seekToZero) 0 else len)
            } else {
                val syncHandle = BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_END, 0, endSyncProc, null)
                endSyncs[syncHandle] = chan

                // Needed only for a custom end or an early fade. It carries the end sync handle as
                // user data, so endSyncProc removes that sync and the end is reported once.
                if (playingSecondTemp != 0.0 || startPosition != 0 || endFading != 0) {
                    // The end moves earlier only if twice the fade seconds fit in the duration.
                    // For example, a 3000 ms fade with 200 s gives 6 < 200, so the end moves 3 s
                    // earlier. Integer division turns a 1500 ms fade into 1 s.
                    if (endFading != 0 && endFading / 500 < duration) {
                        len -= BASS.BASS_ChannelSeconds2Bytes(chan, (endFading / 1000).toDouble())
                    }
                    val secondHandle = BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_POS, len, endSyncProc, syncHandle)
                    endSyncs[secondHandle] = chan
                }
            }
        }

        if (isFile) {
            streamState = AudioLengthHelper.estimateBitrate(chanLength, File(data.url).length()).toInt()
        } else {
            if (chanLength != 0) {
                // A fileLen of 0 means it was not read yet; updateFilePosition keeps it 0 for
                // seekable streams.
                if (fileLen == 0L) {
                    updateFilePosition()
                }
                streamState = AudioLengthHelper.estimateBitrate(chanLength, fileLen).toInt()
            } else {
                streamState = 0
            }
        }
        if (frequency == 0) {
            refreshFrequency()
        }
    }

    open fun pause() {
        pauseChannel()
    }

    open fun play() {
        playChannel()
    }

    /**
     * End syncs are removed first so a fade-out or release does not also report the track as
     * ended.
     */
    open fun stopAndFadeOut(fadeOut: Int, shouldFade: Boolean, handler: Handler?) {
        clearEndSyncs()
        if (shouldFade && fadeOut != 0) {
            chanelFadeOut(fadeOut, handler)
        } else {
            releaseChannel(handler)
        }
    }

    open fun stop2() {
        stopWithHandler(null)
    }

    /**
     * Starts at 1/20 volume, then after 1400 ms slides to full volume over 600 ms.
     */
    open fun fadeIn() {
        BASS.BASS_ChannelSetAttribute(handle, BASS.BASS_ATTRIB_VOL, 1 / 20f)
        App.handler.postDelayed(Runnable { BASS.BASS_ChannelSlideAttribute(handle, BASS.BASS_ATTRIB_VOL, 1f, 12 * 50) }, 1400)
    }

    open fun fadeOut() {
        endFading = true
        BASS.BASS_ChannelSetSync(handle, BASS.BASS_SYNC_SLIDE, 2, object : BASS.SYNCPROC {
            override fun SYNCPROC(syncHandle: Int, channel: Int, syncData: Int, user: Any?) {
                BASS.BASS_ChannelRemoveSync(channel, syncHandle)
                // fadeInResume clears this flag during the slide, so a resumed channel is not
                // paused when the sync fires.
                if (endFading) {
                    pauseChannel()
                    endFading = false
                }
            }
        }, null)
        BASS.BASS_ChannelSlideAttribute(handle, BASS.BASS_ATTRIB_VOL, 0f, fadeOutMillis)
    }

    /**
     * Clearing endFading first makes a pending fadeOut sync skip its pause; the slide sync set
     * here only removes itself.
     */
    open fun fadeInResume() {
        endFading = false
        playChannel()
        BASS.BASS_ChannelSetSync(handle, BASS.BASS_SYNC_SLIDE, 2, RemoveSyncProc, null)
        BASS.BASS_ChannelSlideAttribute(handle, BASS.BASS_ATTRIB_VOL, 1f, fadeOutMillis)
    }

    fun readData(buffer: ByteBuffer, size: Int): Int {
        val channelHandle = handle
        return if (channelHandle != 0) BASS.BASS_ChannelGetData(channelHandle, buffer, size) else 0
    }

    protected open fun releaseChannel(handler: Handler?) {
        controller?.onFreeChannel()
        // chan is zeroed after being passed to BassPlayer.freeStream, so a repeat call
        // skips it.
        if (chan != 0) {
            BassPlayer.freeStream(chan)
            chan = 0
        }
        // The separate stream in cacheId is freed on StellioWave's executor, not on the calling
        // thread.
        StellioWave.executor.execute(releaseTask)
    }

    open fun stopWithHandler(handler: Handler?) {
        clearEndSyncs()
        releaseChannel(handler)
    }

    override fun notifyEnded() {
        listener.onChannelEnded(this)
    }

    override fun setChannel(newChannel: Channel) {
        chan = newChannel.chan
        fileLen = newChannel.fileLen
        seekable = newChannel.seekable
    }

    /**
     * progress is on a 0–2000 scale. For example, duration 240 and progress 1000 give
     * 240*1000/2000 = 120, plus startOffset.
     */
    open fun seekByPermille(progress: Int, smooth: Boolean) {
        val seconds = duration * progress / 2000 + startOffset
        if (smooth) {
            fadeToVolume(seconds.toFloat())
        } else {
            seekTo(seconds)
        }
    }

    open fun seekWithOffset(offset: Int, smooth: Boolean) {
        if (smooth) {
            fadeToVolume((offset + startOffset).toFloat())
        } else {
            seekTo(offset + startOffset)
        }
    }

    override fun seekTo(seconds: Int) {
        controller?.seekTo(seconds) ?: setPositionSeconds(seconds.toDouble())
    }

    override fun setPositionSeconds(i: Double) {
        BASS.BASS_ChannelSetPosition(chan, BASS.BASS_ChannelSeconds2Bytes(chan, i), (if (seekable) 536870912 else 0))
    }

    /**
     * The controller stores the arguments before setupStream reads its length, and
     * handleStartState relies on the startOffset that setupStream sets.
     */
    override fun start(volume: Int, shouldFade: Boolean, startPosition: Int, finalPosition: Int, shouldSeekToZeroWithoutFade: Boolean, isUserAction: Boolean) {
        controller?.saveAfterInitParam(volume, shouldFade, startPosition, finalPosition, shouldSeekToZeroWithoutFade, isUserAction)

        setupStream(volume, startPosition, finalPosition.toDouble(), shouldSeekToZeroWithoutFade)

        handleStartState(volume, isUserAction, shouldFade)
    }

    open fun onSeekProgress(duration: Long, progress: Long) {}

    override val isPlaying: Boolean
        get() = BASS.BASS_ChannelIsActive(chan) == BASS.BASS_ACTIVE_PLAYING

    fun updateFilePosition() {
        // Seekable streams keep fileLen at 0, so without a controller getProgressPermille reports
        // 0.
        fileLen = if (seekable) 0 else BASS.BASS_StreamGetFilePosition(chan, BASS.BASS_FILEPOS_END)
    }

    open fun getCurrentPosition(): Int = BASS.BASS_ChannelBytes2Seconds(chan, BASS.BASS_ChannelGetPosition(chan, BASS.BASS_POS_BYTE)).toInt()

    open fun getPlayedSeconds(): Int = getCurrentPosition() - startOffset

    val currentBytePosition
        get() = BASS.BASS_StreamGetFilePosition(chan, BASS.BASS_FILEPOS_BUFFER)

    override fun toString(): String = "Channel{chan=$chan, savedStartTime=$startOffset, totalTime=$duration}"

    /**
     * Fraction of the segment played, from byte positions; for example, startOffset 10, duration
     * 100 and position 60 s give 0.5.
     */
    open fun getProgress(): Float {
        val pos = BASS.BASS_ChannelGetPosition(chan, BASS.BASS_POS_BYTE)
        val start = BASS.BASS_ChannelSeconds2Bytes(chan, 1.0 * startOffset)
        val end = BASS.BASS_ChannelSeconds2Bytes(chan, 1.0 * (startOffset + duration))
        return (pos - start).toFloat() / (end - start)
    }

    open fun getProgressPermille(): Int {
        if (paused) {
            return 0
        } else {
            // Buffered bytes are scaled to 0–2000 of fileLen; for example, 500000 of 1000000
            // buffered gives 1000.
            return controller?.getDownloadProgress() ?: if (fileLen > 0) (BASS.BASS_StreamGetFilePosition(chan, BASS.BASS_FILEPOS_BUFFER) * 2000 / fileLen).toInt() else 0
        }
    }

    override val lengthSeconds: Int get() = BASS.BASS_ChannelBytes2Seconds(chan, BASS.BASS_ChannelGetLength(chan, BASS.BASS_POS_BYTE)).toInt()

    override fun markPaused() {
        paused = true
    }

    override fun freeStream() {
        clearEndSyncs()
        if (chan != 0) {
            BassPlayer.freeStream(chan)
            chan = 0
        }
    }

    override val isReleased: Boolean get() = chan == 0

    override val positionSeconds: Double get() = BASS.BASS_ChannelBytes2Seconds(chan, BASS.BASS_ChannelGetPosition(chan, BASS.BASS_POS_BYTE)).toDouble()

    override fun playStream(): Boolean = playChannel()

    fun refreshFrequency() {
        BASS.BASS_ChannelGetInfo(chan, BassPlayer.channelInfo)
        frequency = BassPlayer.channelInfo.freq
    }

    @Volatile
    var chan = channel
    var cacheId = cacheId
    var seekable: Boolean = BASS.BASS_StreamGetFilePosition(chan, 65536) != -1L
        private set
    @Volatile var paused = false
    @Volatile var fileLen: Long = 0
    /**
     * When set, it takes over length, seeking, download progress and end handling from the direct
     * BASS calls.
     */
    var controller: PlaybackController? = null
        private set

    /** Handle used for volume slides, data reads and position notifications. */
    open val handle: Int
        get() = chan

    fun attachController(channelM3U8Controller: PlaybackController) {
        controller = channelM3U8Controller
    }

    fun attachDownloader(download: BassPlayer.BufferingDownloadProc) {
        downloader = download
    }

    /**
     * Fades the volume out and releases the channel once the slide is finished.
     */
    private fun chanelFadeOut(fadeOut: Int, handler: Handler?) {
        controller?.onFadeOut()
        BASS.BASS_ChannelSetSync(handle, BASS.BASS_SYNC_SLIDE, 3, object : BASS.SYNCPROC {
            override fun SYNCPROC(syncHandle: Int, channel: Int, syncData: Int, user: Any?) {
                BASS.BASS_ChannelRemoveSync(channel, syncHandle)
                releaseChannel(handler)
            }
        }, null)
        BASS.BASS_ChannelSlideAttribute(handle, BASS.BASS_ATTRIB_VOL, 0f, fadeOut)
    }

    /**
     * Set while [fadeOut] slides the volume down; the channel gets paused at the end of the slide
     * unless [fadeInResume] cleared it meanwhile.
     */
    @Volatile private var endFading = false
    private var pendingSeekSeconds = 0f
    /**
     * Maps each registered sync handle to the channel it was set on, because
     * BASS_ChannelRemoveSync needs both.
     */
    internal val endSyncs: ConcurrentHashMap<Int, Int> by lazy {
        ConcurrentHashMap<Int, Int>()
    }

    protected fun clearEndSyncs() {
        for ((s, c) in endSyncs) {
            BASS.BASS_ChannelRemoveSync(c, s)
        }
        endSyncs.clear()
    }

    /**
     * Notifies the controller via [PlaybackController.onPauseChannel] and pauses the BASS channel.
     */
    protected open fun pauseChannel() {
        controller?.onPauseChannel()
        BASS.BASS_ChannelPause(chan)
    }

    /**
     * Notifies the controller via [PlaybackController.onPlayChannel] and starts the BASS channel.
     */
    protected open fun playChannel(): Boolean {
        controller?.onPlayChannel()
        return BASS.BASS_ChannelPlay(chan, false)
    }

    /**
     * fadeOut is the millisecond value that start received as volume. For user actions the start
     * seek and effects are skipped, but the fade-in still runs when the value is nonzero.
     */
    private fun handleStartState(fadeOut: Int, isUserAction: Boolean, shouldFade: Boolean) {
        if (!isUserAction) {
            if (startOffset != 0) {
                seekTo(startOffset)
            }

            if (shouldFade) {
                listener.onApplyEffects(handle)
            }

            if (!shouldFade) {
                listener.onApplyEffects(handle)
            }
        }

        if (fadeOut != 0) {
            BASS.BASS_ChannelSetAttribute(handle, BASS.BASS_ATTRIB_VOL, 0f)
            BASS.BASS_ChannelSlideAttribute(handle, BASS.BASS_ATTRIB_VOL, 1f, fadeOut)
        }
    }

    /**
     * Seeks with a short volume dip; calls arriving while a dip is running only update the target position.
     */
    private fun fadeToVolume(seconds: Float) {
        // This window is 150 ms with the defaults. Calls closer together than this, counted across
        // all channels because lastSeekFadeTime is shared, only replace the pending target.
        val fadeWindow = seekFadeMillis * 3
        val currentTimeMillis = System.currentTimeMillis()
        if (lastSeekFadeTime + fadeWindow < currentTimeMillis) {
            pendingSeekSeconds = seconds
            val channelHandle = handle
            // When the 50 ms dip to silence ends, the sync removes itself, seeks to the latest
            // pendingSeekSeconds and slides back to full over 100 ms.
            BASS.BASS_ChannelSetSync(channelHandle, BASS.BASS_SYNC_SLIDE, 5, object : BASS.SYNCPROC {
                override fun SYNCPROC(syncHandle: Int, channel: Int, syncData: Int, user: Any?) {
                    BASS.BASS_ChannelRemoveSync(channel, syncHandle)
                    seekTo(pendingSeekSeconds.toInt())
                    BASS.BASS_ChannelSlideAttribute(handle, BASS.BASS_ATTRIB_VOL, 1f, seekFadeMillis * 2)
                }
            }, null)
            BASS.BASS_ChannelSlideAttribute(channelHandle, BASS.BASS_ATTRIB_VOL, 0f, seekFadeMillis)
            lastSeekFadeTime = currentTimeMillis
        } else {
            pendingSeekSeconds = seconds
        }
    }

    /**
     * Callbacks to the owner: effects are applied to handle at start, and the end is reported when
     * no controller takes it.
     */
    interface Listener {
        fun onApplyEffects(handle: Int)

        fun onChannelEnded(channel: Channel)

        fun onChannelCreated(channel: ChannelG)
    }

    object RemoveSyncProc : BASS.SYNCPROC {
        override fun SYNCPROC(handle: Int, channel: Int, data: Int, user: Any?) {
            BASS.BASS_ChannelRemoveSync(channel, handle)
        }
    }

    /**
     * Fires at the end of the stream (or at the end position); hands over to the controller if there is one,
     * otherwise to the listener.
     */
    val endSyncProc: BASS.SYNCPROC = object : BASS.SYNCPROC {
        override fun SYNCPROC(syncHandle: Int, channel: Int, syncData: Int, user: Any?) {
            if (user != null) {
                BASS.BASS_ChannelRemoveSync(channel, user as Int)
            }

            val controller = controller
            if (controller != null) {
                controller.onChannelEnded()
            } else {
                listener.onChannelEnded(this@Channel)
            }
        }
    }

    /**
     * Frees the stream held in cacheId once and zeroes it, so a second run does nothing.
     */
    val releaseTask = Runnable {
        if (this.cacheId != 0) {
            BassPlayer.freeStream(this.cacheId)
            this.cacheId = 0
        }
    }

    companion object {
        private var seekFadeMillis = 50
        private var fadeOutMillis = 450
        private var lastSeekFadeTime = 0L
    }

}
