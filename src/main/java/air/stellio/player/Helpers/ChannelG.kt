/*
 * ChannelG wraps a BASS source stream (chan) that plays through two mixer handles: chanMixerOnly,
 * the mixer that releaseFirstAndAddSecond adds the next source to, and chanMixerTempo, which is
 * the handle that is played, paused and returned as handle. A following track can be queued with
 * setSecond and later swapped in by releaseFirstAndAddSecond. That call takes over the queued
 * channel's chan, cacheId, fileLen, paused state and downloader, and frees the old handles after a
 * delay. Every sync it sets is stored in endSyncs against its channel so it can be removed later.
 * releaseChannel tears everything down, and the final free can be posted through a Handler.
 */
package air.stellio.player.Helpers

import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.main.UrlData
import air.stellio.player.Views.StellioWave
import android.os.Handler
import com.un4seen.bass.BASS
import com.un4seen.bass.BASSmix

class ChannelG(
    channelHandle: Int,
    listener: Channel.Listener,
    mixerOnly: Int,
    mixerTempo: Int,
    volume: Int,
    startOffset: Int,
    data: UrlData<*>
) : Channel(channelHandle, listener, startOffset, data) {

    private var chanMixerOnly: Int
    private var chanMixerTempo: Int

    private var secondChannel: Channel? = null
    var secondAudio: AbsAudio? = null
        private set

    /**
     * This sync fires once: it removes itself from the channel and from endSyncs, then reports a
     * created channel.
     */
    private val onSyncRemove = BASS.SYNCPROC { handle, channel, _, _ ->
        BASS.BASS_ChannelRemoveSync(channel, handle)
        endSyncs.remove(handle)
        listener.onChannelCreated(this)
    }

    private val onSyncForward = BASS.SYNCPROC { syncHandle, chan, data, user ->
        endSyncProc.SYNCPROC(syncHandle, chan, data, user)
    }

    init {
        chanMixerOnly = mixerOnly
        chanMixerTempo = mixerTempo
        frequency = volume
        // BASS_SYNC_MIXTIME makes BASS call endSyncProc as soon as the mixer reaches its end while
        // mixing, not when that audio is heard. The handle is stored against the mixer so it can
        // be removed later.
        val syncHandle =
            BASS.BASS_ChannelSetSync(chanMixerOnly, BASS.BASS_SYNC_END or BASS.BASS_SYNC_MIXTIME, 0, endSyncProc, null)
        endSyncs.put(syncHandle, chanMixerOnly)
    }

    /**
     * The channel counts as released when the base class says so or when the tempo mixer handle is
     * 0, which setChannel can copy in from another ChannelG.
     */
    override val isReleased: Boolean
        get() = super.isReleased || chanMixerTempo == 0

    /**
     * Pause and play act on the tempo mixer rather than on chan, and the controller is notified
     * before BASS is called.
     */
    override fun pauseChannel() {
        controller?.onPauseChannel()
        BASS.BASS_ChannelPause(chanMixerTempo)
    }

    override fun playChannel(): Boolean {
        controller?.onPlayChannel()
        return BASS.BASS_ChannelPlay(chanMixerTempo, false)
    }

    override val isPlaying: Boolean
        get() = BASS.BASS_ChannelIsActive(chanMixerTempo) == BASS.BASS_ACTIVE_PLAYING

    override val handle: Int
        get() = chanMixerTempo

    override fun toString(): String {
        return "ChannelG{" +
                "chanMixerOnly=" + chanMixerOnly +
                ", chanMixerTempo=" + chanMixerTempo +
                ", chanSecond=" + secondChannel +
                "} " + super.toString()
    }

    /**
     * After the base class seeks, the tempo mixer is set back to byte position 0.
     */
    override fun seekTo(position: Int) {
        super.seekTo(position)
        BASS.BASS_ChannelSetPosition(chanMixerTempo, 0, BASS.BASS_POS_BYTE)
    }

    fun hasSecondChannel(): Boolean = secondChannel != null

    fun setSecond(chanSecond: Channel, localAudioSecond: AbsAudio) {
        secondChannel = chanSecond
        secondAudio = localAudioSecond
    }

    /**
     * secondChannel must have been set by setSecond first, because every access here uses !! and
     * would throw. The second stream is added to chanMixerOnly before the current one is removed.
     */
    fun releaseFirstAndAddSecond(handler: Handler) {
        AppLogger.logError("#BassPlayerSource releaseFirstChanAndAddSecond")
        BASSmix.BASS_Mixer_StreamAddChannel(
            chanMixerOnly,
            secondChannel!!.chan,
            8388608
        )
        BASSmix.BASS_Mixer_ChannelRemove(chan)
        // The old handle and cacheId are captured before the second channel's values overwrite
        // them. They are freed 1000 ms later.
        val integers = arrayOf(chan, cacheId)
        handler.postDelayed(ChannelFreeTask(integers), 1000)
        // From here this object takes over the second channel's stream, so callers holding this
        // instance keep using it.
        cacheId = secondChannel!!.cacheId
        chan = secondChannel!!.chan
        fileLen = secondChannel!!.fileLen
        paused = secondChannel!!.paused

        controller?.onFreeChannel()
        // The downloader is replaced only when the second channel has one, and it is then pointed
        // at this object.
        if (secondChannel!!.downloader != null) {
            downloader = secondChannel!!.downloader
            downloader?.setChannel(this)
        }
        secondChannel = null
        secondAudio = null
        // The mixer is set back to byte 0 so that the newly added source starts from the mixer's
        // beginning.
        BASS.BASS_ChannelSetPosition(chanMixerOnly, 0, BASS.BASS_POS_BYTE)
    }

    /**
     * A queued second channel is stopped with the same handler. chanMixerTempo is freed and
     * releaseTask is sent to StellioWave.executor, either straight away when handler is null or
     * posted to it.
     */
    override fun releaseChannel(handler: Handler?) {
        AppLogger.logError("#BassPlayerSource freeChan")
        controller?.onFreeChannel()

        if (secondChannel != null) {
            secondChannel!!.stopWithHandler(handler)
            secondChannel = null
            secondAudio = null
        }

        // chan becomes 0, so a repeated call or previous() skips this block.
        if (chan != 0) {
            BASSmix.BASS_Mixer_ChannelRemove(chan)
            BassPlayer.freeStream(chan)
            chan = 0
        }

        val release = {
            BassPlayer.freeStream(chanMixerTempo)
            StellioWave.executor.execute(releaseTask)
        }
        if (handler == null) {
            release()
        } else {
            handler.post(release)
        }
    }

    /**
     * When endPosition is not 0, a mixtime sync at endPosition forwards to endSyncProc. A second
     * sync at position fires onSyncRemove once and reports the channel as created. Both handles
     * are stored in endSyncs against chan.
     */
    override fun onSeekProgress(position: Long, endPosition: Long) {
        if (endPosition != 0L) {
            val syncHandle =
                BASS.BASS_ChannelSetSync(
                    chan,
                    BASS.BASS_SYNC_POS or BASS.BASS_SYNC_MIXTIME,
                    endPosition,
                    onSyncForward,
                    null
                )
            endSyncs.put(syncHandle, chan)
        }

        val syncHandle =
            BASS.BASS_ChannelSetSync(chan, 0, position, onSyncRemove, null)
        endSyncs.put(syncHandle, chan)
    }

    /**
     * The mixer handles are copied only from another ChannelG. Any other Channel updates just the
     * base state.
     */
    override fun setChannel(channel: Channel) {
        super.setChannel(channel)
        if (channel !is ChannelG) {
            return
        }
        this.chanMixerOnly = channel.chanMixerOnly
        this.chanMixerTempo = channel.chanMixerTempo
    }

    override fun freeStream() {
        // Unlike releaseChannel, this keeps chanMixerTempo and does not touch the second channel.
        clearEndSyncs()
        if (chan != 0) {
            BASSmix.BASS_Mixer_ChannelRemove(chan)
            BassPlayer.freeStream(chan)
            chan = 0
        }
        BassPlayer.freeStream(chanMixerTempo)
    }

    /**
     * Frees each handle in the array. releaseFirstAndAddSecond uses it to release the replaced
     * chan and cacheId a second after the swap.
     */
    private class ChannelFreeTask(private val integers: Array<Int>) : Runnable {
        override fun run() {
            integers.forEach {
                BassPlayer.freeStream(it)
            }
        }
    }
}
