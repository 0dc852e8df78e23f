/*
 * Wraps one BASS channel created by a subclass and checks, when the channel ends, whether it
 * played to its full length. start frees any previous channel and asks createChannel for a handle.
 * It keeps the handle only if a positive length is known and an end sync can be attached; that
 * sync then calls onNearEnd or onEarlyEnd.
 */
package air.stellio.player.Helpers.download.buffer

import com.un4seen.bass.BASS

abstract class BassStream<STATE: PlayerState>(): StateNotifier<STATE>() {
    private var channel = 0
    fun getChannelHandle() = channel
    private var syncId = 0
    protected fun getSyncId() = syncId
    private var length: Pair<Long, Double>? = null

    protected abstract fun createChannel(flags: Int): Int?

    open fun getPosition() = BASS.BASS_ChannelGetPosition(channel, 0).let { it to bytesToSeconds(it) }

    protected abstract fun onNearEnd()
    protected abstract fun onEarlyEnd()

    /**
     * Caches the first positive length as bytes and seconds; while the channel is 0 or BASS
     * reports no length, it returns null and asks again on the next call.
     */
    fun getLength(): Pair<Long, Double>? {
        if (length == null) {
            if (channel != 0) {
                val lengthBytes = BASS.BASS_ChannelGetLength(channel, 0)
                if (lengthBytes > 0)
                    length = lengthBytes to bytesToSeconds(lengthBytes)
            }
        }
        return length
    }

    fun start(flags: Int = 0): Boolean {
        release()
        val newChannel = createChannel(flags)
        if (newChannel != null && newChannel != 0) {
            channel = newChannel
            val length = getLength()?.second ?: 0.0

            // Without a known length the sync is never attached and start returns false.
            if (length > 0) {
                syncId = BASS.BASS_ChannelSetSync(channel, BASS.BASS_SYNC_END or BASS.BASS_SYNC_ONETIME, 0,
                    BASS.SYNCPROC { _, _, _, _ ->
                        // The stream counts as complete only if it ended near its full length
                        val position = getPosition().second
                        // For a 200 s stream, ending at 190 s or later counts as near end; ending
                        // at 150 s counts as early.
                        if (position >= length * 0.95) {
                            onNearEnd()
                        } else {
                            onEarlyEnd()
                        }
                    }, null)
                if (syncId != 0) {
                    return true
                } else {
                    release()
                }
            }
        }
        return false
    }

    abstract fun release()
    protected fun pauseChannel(handle: Int) = BASS.BASS_ChannelPause(handle)
    protected fun bytesToSeconds(value: Long) = BASS.BASS_ChannelBytes2Seconds(channel, value)
    protected fun playChannel(handle: Int) = BASS.BASS_ChannelPlay(handle, false)
}
