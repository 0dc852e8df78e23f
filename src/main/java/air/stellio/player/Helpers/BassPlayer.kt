/*
 * Wraps the BASS audio library to open local files, module files and network streams as Channel
 * objects, and to build the effect chain on them. prepareFile and prepareNet pick decode, mixer
 * and tempo flags from the crossfade, gapless and buffering state, then createChannel wraps the
 * resulting handle. Network loads also wire in a BufferingDownloadProc or a
 * ChannelM3U8ControllerImpl that caches the audio to a file. When a channel asks for effects,
 * applyAllEffects reads the stored equalizer preferences and adds each enabled effect, keeping its
 * FX handle in a field so the setters and remove methods can change it later. The remove methods
 * act on streamHandle, the handle of the channel given through setChannel.
 */
package air.stellio.player.Helpers

import air.stellio.player.App
import air.stellio.player.Datas.main.DownloadData
import air.stellio.player.Datas.main.UrlData
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Fragments.equalizer.EqualizerBandsFragment
import air.stellio.player.Fragments.equalizer.EqualizerEffFirstFragment
import air.stellio.player.Fragments.equalizer.EqualizerEffSecondFragment
import air.stellio.player.Helpers.download.DownloadControllerFactory
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.Utils.Errors
import air.stellio.player.Utils.FileUtils
import air.stellio.player.vk.plugin.VkPlugin
import android.content.Intent
import android.media.audiofx.AudioEffect
import com.un4seen.bass.BASS
import com.un4seen.bass.BASS.BASS_DX8_ECHO
import com.un4seen.bass.BASS.BASS_DX8_FLANGER
import com.un4seen.bass.BASS.BASS_DX8_REVERB
import com.un4seen.bass.BASS_FX
import com.un4seen.bass.BASS_FX.BASS_BFX_AUTOWAH
import com.un4seen.bass.BASS_FX.BASS_BFX_BQF
import com.un4seen.bass.BASS_FX.BASS_BFX_COMPRESSOR2
import com.un4seen.bass.BASS_FX.BASS_BFX_DAMP
import com.un4seen.bass.BASS_FX.BASS_BFX_PEAKEQ
import com.un4seen.bass.BASS_FX.BASS_BFX_VOLUME
import com.un4seen.bass.BASSmix
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import kotlin.math.ln

class BassPlayer {

    /**
     * Set through the setters below; crossfadeEnabled feeds isBufferingAllowed, and
     * crossfadeMillis is the fade length stopChannel uses when forced.
     */
    private var crossfadeEnabled = false
    /**
     * Set only by updateGapless; when true, decode flags are used and createTempoStream wraps
     * streams in a BASS_FX tempo stream.
     */
    private var gapless: Boolean = false
    private var crossfadeMillis: Int = 0
    /**
     * Gates fading in pauseWithFade and resumeWithFade, and is passed to the channel's
     * seekWithOffset and seekByPermille.
     */
    private var fadePauseEnabled: Boolean = false
    /**
     * The channel that the playback controls act on; replaced by setChannel and cleared by
     * stopChannel. Volatile, so reads from other threads see the latest channel.
     */
    @Volatile
    private var channel: Channel? = null
    private var listener: PlayerListener? = null
    /**
     * Handle of the 12-band peak equalizer FX, or 0 when none is attached; setBandGain,
     * enableBands and resetBandGains test for 0 before touching it.
     */
    @Volatile
    private var eqFxHandle: Int = 0
    /**
     * This and the following handles hold the FX last added for each effect by the add methods;
     * each new add overwrites the field, and the remove and set methods use whatever it holds.
     */
    @Volatile
    private var reverbHandle: Int = 0
    @Volatile
    private var echoHandle: Int = 0
    @Volatile
    private var flangerHandle: Int = 0
    @Volatile
    private var compressorHandle: Int = 0
    @Volatile
    private var autowahHandle: Int = 0
    @Volatile
    private var dampHandle: Int = 0
    @Volatile
    private var volumeHandle: Int = 0
    @Volatile
    private var bassHandle: Int = 0
    @Volatile
    private var trebleHandle: Int = 0
    @Volatile
    private var midHandle: Int = 0
    @Volatile
    private var limiterHandle: Int = 0

    /**
     * Shared by every Channel this class creates: a channel calls onApplyEffects with its handle
     * to get the effect chain, and end and creation events go on to the outside listener.
     */
    private val channelListener = object : Channel.Listener {
        override fun onApplyEffects(handle: Int) {
            applyAllEffects(handle)
        }

        override fun onChannelEnded(channel: Channel) {
            listener?.onCompletion()
        }

        override fun onChannelCreated(channelG: ChannelG) {
            listener?.onChannelCreated(channelG)
        }
    }
    /**
     * Keeps the open and close broadcasts paired, so each is sent once per session.
     */
    private var audioSessionOpen = false
    /**
     * Read from preferences at construction; when true, equalizer gains are scaled to two thirds
     * and a limiter is added. enableBands and resetBandGains flip it.
     */
    @Volatile
    private var bandsEnabled = App.pref.getBoolean("btn13", false)
    /**
     * Enables the larger volume boost in convertVolume; set by setProEqualizer.
     */
    @Volatile
    private var proMode = App.pref.getBoolean("btnPro", false)
    /**
     * Gains for each stored equalizer level, converted by scaleBandGain. scaleBandGain reads
     * bandsEnabled, so that field has to be declared and initialized above this one, as it is
     * here.
     */
    private val bandGains = EqualizerBandsFragment.loadBands(App.pref).let { levels ->
        FloatArray(levels.size) { scaleBandGain(levels[it].toFloat()) }
    }

    /**
     * Linear gain factor from convertVolume; the default progress 50 gives 50/100 + 0.5 = 1.0, so
     * no volume FX is added. Depends on proMode being initialized above.
     */
    @Volatile
    private var volume = convertVolume(App.pref.getInt(EQUALIZER_VOLUME, 50).toFloat())

    /**
     * A channel counts as playing while BASS reports it active.
     */
    val isPlaying: Boolean get() = channel?.isPlaying ?: false
    /**
     * These readers all return 0 when no channel is set.
     */
    val position: Int get() = channel?.getPlayedSeconds() ?: 0
    val duration: Int get() = channel?.duration ?: 0
    val bufferPosition: Int get() = channel?.getProgressPermille() ?: 0
    val currentChannel: Channel? get() = channel
    val isGapless: Boolean get() = gapless
    val currentCrossfadeMillis: Int get() = crossfadeMillis
    val streamHandle: Int get() = channel?.handle ?: 0

    /**
     * Decides whether prepareFile also opens a second decoding stream (stream2) for the channel.
     * True only when the stored theme id is one of the two listed styles or the skin package
     * matches, and MainActivity.tryLoadNativeLibrary returns true; that call runs only when the
     * first part holds.
     */
    private val isDarkTheme: Boolean get() {
        val skinPackage = App.pref.getString("cur_theme_package_1", null)
        val themeId = App.pref.getInt("cur_theme_id_1", R.style.Skin1_jfrost)
        return (themeId == R.style.ThemeBase
                || themeId == R.style.Skin1_jfrost
                || skinPackage == "io.stellio.player.skin.jblack") && MainActivity.tryLoadNativeLibrary()
    }

    fun getProgress(): Float = channel?.getProgress() ?: 0f

    val filePosition: Int get() = channel?.currentBytePosition?.toInt() ?: 0
    val encodedBytes: Int get() = channel?.fileLen?.toInt() ?: 0
    val bitrate: Int get() = channel?.streamState ?: 0

    /**
     * Buffering through a mixer in createGaplessChannel happens only with crossfade on and when
     * the active plugin id is not VkPlugin.pluginPackage.
     */
    val isBufferingAllowed: Boolean
        get() = crossfadeEnabled && AbsState.getActivePluginId() != VkPlugin.pluginPackage

    fun setCrossfadeEnabled(crossfadeEnabled: Boolean) {
        this.crossfadeEnabled = crossfadeEnabled
    }

    fun setFadePauseEnabled(fadePauseEnabled: Boolean) {
        this.fadePauseEnabled = fadePauseEnabled
    }

    fun setCrossfadeMillis(crossfadeMillis: Int) {
        this.crossfadeMillis = crossfadeMillis
    }

    /**
     * Adds or removes the damp FX on the current stream; each add overwrites dampHandle.
     */
    fun setDampEnabled(isEnabled: Boolean) {
        if (isEnabled) {
            addDamp(streamHandle)
        } else {
            removeDamp()
        }
    }

    /**
     * Adds the DX8 reverb at priority 1 and sets its mix through setReverbMix.
     */
    fun enableReverb(handle: Int, progress: Float) {
        reverbHandle = BASS.BASS_ChannelSetFX(handle, BASS.BASS_FX_DX8_REVERB, 1)
        setReverbMix(progress)
    }

    /**
     * Turning on rescales the live band gains to two thirds and adds a limiter; turning off
     * removes the limiter and scales the gains back by three halves.
     */
    fun setEqualizerEnabled(isEnabled: Boolean) {
        if (isEnabled) {
            enableBands(streamHandle)
        } else {
            resetBandGains()
        }
    }

    /**
     * Stores the scaled gain, then picks one of three cases. If every gain is now within ±0.6, the
     * whole equalizer FX is removed; if it is needed but absent, addEqualizer rebuilds all 12
     * bands from bandGains; otherwise only this band is updated in place. Example: with all bands
     * at 0, raising band 3 to a scaled 2.0 finds eqFxHandle 0, so addEqualizer runs.
     */
    fun setBandGain(gain: Float, band: Int) {
        bandGains[band] = scaleBandGain(gain)
        if (isWithinRange(bandGains)) {
            if (eqFxHandle != 0) {
                AppLogger.logDebug("equalizer: ChannelRemoveFx call = $eqFxHandle")

                BASS.BASS_ChannelRemoveFX(streamHandle, eqFxHandle)
                eqFxHandle = 0
            }
        } else if (eqFxHandle == 0) {
            AppLogger.logDebug("equalizer: enable bands call !!!!")

            addEqualizer(streamHandle)

        } else {
            // Reading the band's current parameters first keeps its center and bandwidth, so only
            // the gain changes.
            val eq = BASS_BFX_PEAKEQ()
            eq.lBand = band
            BASS.BASS_FXGetParameters(eqFxHandle, eq)
            eq.fGain = bandGains[band]
            BASS.BASS_FXSetParameters(eqFxHandle, eq)
        }
    }

    fun removeReverb() {
        BASS.BASS_ChannelRemoveFX(streamHandle, reverbHandle)
    }

    /**
     * Tells system audio-effect apps, through the standard AudioEffect broadcast, that a music
     * session is open so they can attach. The flag is set only when BASS reports a non-zero
     * session id, so a call made before output exists can be repeated later.
     */
    fun openAudioSession() {
        if (!audioSessionOpen) {
            // 62: audio session id of the output track
            val sessionId = BASS.BASS_GetConfig(62)
            AppLogger.logDebug("chan: audioTrackSessionId = $sessionId")
            if (sessionId != 0) {
                audioSessionOpen = true
                val context = App.instance
                context.sendBroadcast(Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION)
                        .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.packageName)
                        .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId)
                        .putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC))
            }

        }
    }


    /**
     * Clears the flag before reading the id, so the flag is cleared even when the lookup returns
     * 0; the close broadcast carries the session id BASS reports now.
     */
    fun closeAudioSession() {
        if (audioSessionOpen) {
            audioSessionOpen = false
            val sessionId = BASS.BASS_GetConfig(62)
            if (sessionId != 0) {
                val context = App.instance
                context.sendBroadcast(Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION)
                        .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.packageName)
                        .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId)
                        .putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC))
            }
        }
    }

    /**
     * Rebuilds effects on the current channel only; does nothing without one.
     */
    fun applyEffects() {
        channel?.let {
            applyAllEffects(it.handle)
        }
    }

    fun resumeWithFade(fade: Boolean = false) {
        channel?.run {
            // Fading is used only when both the argument and fadePauseEnabled are true; otherwise
            // playback resumes immediately.
            if (fade && fadePauseEnabled) {
                fadeInResume()
            } else {
                play()
            }
        }
    }

    fun pauseWithFade(fade: Boolean = false) {
        channel?.run {
            if (fade && fadePauseEnabled) {
                fadeOut()
            } else {
                pause()
            }
        }
    }

    fun seekTo(finalPos: Int) {
        channel?.seekTo(finalPos)
    }

    fun seekWithinLoop(finalPos: Int) {
        channel?.seekWithOffset(finalPos, fadePauseEnabled)
    }

    fun seekByPermille(progress: Int) {
        channel?.seekByPermille(progress, fadePauseEnabled)
    }

    fun pause() {
        channel?.pause()
    }

    /**
     * Frees the BASS device and all loaded plugins (0 selects all), then sends the close-session
     * broadcast if a session was open.
     */
    fun freeBass() {
        BASS.BASS_Free()
        BASS.BASS_PluginFree(0)
        closeAudioSession()
    }

    private fun removeDamp() {
        BASS.BASS_ChannelRemoveFX(streamHandle, dampHandle)
    }

    /**
     * Rebuilds the full chain on a new handle in a fixed order: volume, limiter and equalizer
     * first, then low shelf, compressor, mid peak, treble, balance, damp, pitch, tempo, echo,
     * autowah, reverb and flanger. Pitch and speed are skipped at their neutral value of 100.
     */
    private fun applyAllEffects(handle: Int) {
        // No effect is added while the equalizer is switched off, or off for power saving.
        if (!App.pref.getBoolean("equalizer", true) ||
                (App.pref.getBoolean("powersaving", false) && App.pref.getBoolean("powereffects", true))) return
        applyBaseEffects(handle)

        val efficiency1 = EqualizerEffFirstFragment.readBands(App.pref)
        // toInt() truncates, so a level such as 0.7 counts as off and its effect is not added.
        if (efficiency1[0].toInt() > 0) {
            addLowShelf(handle, efficiency1[0])
        }
        if (efficiency1[1].toInt() > 0) {
            addCompressor(handle, efficiency1[1])
        }
        if (efficiency1[2].toInt() > 0) {
            addMidPeak(handle, efficiency1[2])
        }
        if (efficiency1[3].toInt() > 0) {
            addTreble(handle, efficiency1[3])
        }
        // Balance is applied every time; the default 100 maps to pan 0 in setBalancePercent.
        setBalancePercent(App.pref.getInt(EQUALIZER_BALANCE, 100).toFloat(), handle)
        if (App.pref.getBoolean("btn14", false)) {
            addDamp(handle)
        }

        val pitch = App.pref.getInt("equal20", 100)
        if (pitch != 100) {
            setPitch(pitch, handle)
        }
        val speed = App.pref.getInt("equal21", 100)
        if (speed != 100) {
            setTempo(handle, speed)
        }
        val efficiency2 = EqualizerEffSecondFragment.loadLevels(App.pref)
        if (efficiency2[0].toInt() > 0) {
            addEcho(handle, efficiency2[0])
        }
        if (efficiency2[1].toInt() > 0) {
            addAutowah(handle, efficiency2[1])
        }
        if (efficiency2[2].toInt() > 0) {
            enableReverb(handle, efficiency2[2])
        }
        if (App.pref.getBoolean("btn25", false)) {
            addFlanger(handle)
        }
    }

    fun removeBass() {
        BASS.BASS_ChannelRemoveFX(streamHandle, bassHandle)
    }

    /**
     * The volume FX is added only when volume is not unity, and the limiter only with
     * bandsEnabled. If no band gain exceeds ±0.6, eqFxHandle is reset to 0 so later setBandGain
     * calls treat the equalizer as absent on this handle.
     */
    private fun applyBaseEffects(handle: Int) {
        if (volume != 1f) {
            addVolumeFx(handle)
        }
        if (bandsEnabled) {
            addLimiter(handle)
        }

        if (isWithinRange(bandGains)) {
            eqFxHandle = 0
        } else {
            addEqualizer(handle)
        }
    }

    fun removeEcho() {
        BASS.BASS_ChannelRemoveFX(streamHandle, echoHandle)
    }

    /**
     * Changes the gain of the low shelf from addLowShelf; the other filter settings are read back
     * first so they stay. setTrebleGain and setMidGain work the same way on their own handles.
     */
    fun setBassGain(gain: Float) {
        val bIn = BASS_BFX_BQF()
        BASS.BASS_FXGetParameters(bassHandle, bIn)
        bIn.fGain = EqualizerBandsFragment.progressToDb(gain)
        BASS.BASS_FXSetParameters(bassHandle, bIn)
    }

    fun removeCompressor() {
        BASS.BASS_ChannelRemoveFX(streamHandle, compressorHandle)
    }

    fun removeTreble() {
        BASS.BASS_ChannelRemoveFX(streamHandle, trebleHandle)
    }

    fun setTrebleGain(gain: Float) {
        val bIn = BASS_BFX_BQF()
        BASS.BASS_FXGetParameters(trebleHandle, bIn)
        bIn.fGain = EqualizerBandsFragment.progressToDb(gain)
        BASS.BASS_FXSetParameters(trebleHandle, bIn)
    }

    fun setListener(listener: PlayerListener) {
        this.listener = listener
    }

    /**
     * BASS_FX tempo is a percent change, so the stored 100 means unchanged: 150 gives +50 and 80
     * gives -20.
     */
    fun setTempo(handle: Int, value: Int) {
        BASS.BASS_ChannelSetAttribute(handle, BASS_FX.BASS_ATTRIB_TEMPO, (value - 100).toFloat())
    }

    fun removeAutowah() {
        BASS.BASS_ChannelRemoveFX(streamHandle, autowahHandle)
    }

    /**
     * Opens the path as a decode-only file stream; prepareFile uses it as stream2.
     */
    fun createUrlStream(url: String): Int {
        val handle = BASS.BASS_StreamCreateFile(url,
                0, 0, BASS.BASS_STREAM_DECODE)
        checkHandle(handle)
        return handle
    }

    /**
     * Maps the setting linearly to semitones: 100 gives 100*3/25 - 12 = 0, 0 gives -12 and 200
     * gives +12.
     */
    fun setPitch(pitch: Int, handle: Int) {
        BASS.BASS_ChannelSetAttribute(handle, BASS_FX.BASS_ATTRIB_TEMPO_PITCH, pitch.toFloat() * 3 / 25 - 12)
    }

    fun setMidGain(gain: Float) {
        val bIn = BASS_BFX_BQF()
        BASS.BASS_FXGetParameters(midHandle, bIn)
        bIn.fGain = EqualizerBandsFragment.progressToDb(gain)
        BASS.BASS_FXSetParameters(midHandle, bIn)
    }


    /**
     * Adds a DX8 flanger at priority 1 and sets its depth to a fixed 10.
     */
    fun addFlanger(handle: Int) {
        flangerHandle = BASS.BASS_ChannelSetFX(handle, BASS.BASS_FX_DX8_FLANGER, 1)
        setFlangerDepth(10)
    }

    /**
     * Filter type 6, centered at 500 Hz with the shared bandwidth, on all channels; the gain comes
     * from progressToDb.
     */
    fun addMidPeak(handle: Int, progress: Float) {
        midHandle = BASS.BASS_ChannelSetFX(handle, BASS_FX.BASS_FX_BFX_BQF, 1)

        val bIn = BASS_BFX_BQF()
        bIn.lFilter = 6
        bIn.fCenter = 500f
        bIn.fGain = EqualizerBandsFragment.progressToDb(progress)
        bIn.fBandwidth = bandwidth
        bIn.lChannel = BASS_FX.BASS_BFX_CHANALL
        BASS.BASS_FXSetParameters(midHandle, bIn)
    }

    fun removeMid() {
        BASS.BASS_ChannelRemoveFX(streamHandle, midHandle)
    }

    /**
     * Pan runs from -1 to 1: percent 100 gives 0 (center), 0 gives -1 and 200 gives 1.
     */
    fun setBalancePercent(percent: Float, handle: Int) {
        BASS.BASS_ChannelSetAttribute(handle, BASS.BASS_ATTRIB_PAN, percent / 100 - 1)
    }

    fun addAutowah(handle: Int, progress: Float) {
        autowahHandle = BASS.BASS_ChannelSetFX(handle, BASS_FX.BASS_FX_BFX_AUTOWAH, 1)
        setAutowahFeedback(progress)
    }

    /**
     * Zeroes every stored gain before removing the FX, so a later addEqualizer or setBandGain
     * starts from flat.
     */
    fun removeFx() {
        bandGains.fill(0f)
        BASS.BASS_ChannelRemoveFX(streamHandle, eqFxHandle)
        eqFxHandle = 0
        AppLogger.logDebug("equalizer: remove band called!")
    }

    private fun removeVolumeFx() {
        BASS.BASS_ChannelRemoveFX(streamHandle, volumeHandle)
    }

    fun removeFlanger() {
        BASS.BASS_ChannelRemoveFX(streamHandle, flangerHandle)
    }

    /**
     * Removes the equalizer and the volume FX, then resetBandGains removes the limiter and clears
     * bandsEnabled; eqFxHandle is already 0 by then, so the gains are not rescaled.
     */
    fun resetAllFx() {
        BASS.BASS_ChannelRemoveFX(streamHandle, eqFxHandle)
        eqFxHandle = 0
        removeVolumeFx()
        resetBandGains()
    }

    /**
     * Stops the current channel first unless withMark is set. Module files load through
     * BASS_MusicLoad and other files through BASS_StreamCreateFile; a 0 handle throws
     * BassException with BASS's error code.
     */
    fun prepareFile(urlData: UrlData<*>, force: Boolean, withMark: Boolean): Channel {
        if (!withMark) {
            stopChannel(force)
        }
        val path = urlData.url
        AppLogger.logDebug("prepareFile $path, ext = ${FileUtils.getExtension(path)}")

        val darkTheme = isDarkTheme
        return if (FileUtils.isModuleFile(path)) {
            // Module files get decode mode only when gapless; prescan is always requested.
            val keyConfigSty = if (gapless)
                BASS.BASS_MUSIC_DECODE or
                        BASS.BASS_MUSIC_PRESCAN
            else
                BASS.BASS_MUSIC_PRESCAN
            val stream = BASS.BASS_MusicLoad(path, 0, 0, keyConfigSty, 0)
            checkHandle(stream)
            if (stream == 0) {
                throwError(urlData, BASS.BASS_ErrorGetCode())
            }
            // The second module load always decodes, whatever gapless is.
            val stream2 = if (darkTheme) {
                val shouldBufferOrGapless = BASS.BASS_MUSIC_DECODE or
                        BASS.BASS_MUSIC_PRESCAN
                BASS.BASS_MusicLoad(path, 0, 0, shouldBufferOrGapless, 0).apply {
                    checkHandle(this)
                }
            } else 0
            createChannel(stream, ret = false, module = true, urlData = urlData, stream2 = stream2)
        } else {
            // This reduces to isBufferingAllowed || gapless || withMark. Example: crossfade off,
            // gapless off and withMark false give flags 0, a stream BASS plays directly.
            val shouldBufferOrGapless = if ((isBufferingAllowed && !withMark) || gapless || withMark)
                BASS.BASS_STREAM_DECODE
            else 0
            val stream = BASS.BASS_StreamCreateFile(path, 0, 0, shouldBufferOrGapless)
            checkHandle(stream)
            if (stream == 0) {
                throwError(urlData, BASS.BASS_ErrorGetCode())
            }
            val stream2 = if (darkTheme) createUrlStream(path) else 0
            // withMark becomes ret, which keeps the channel out of the mixer path in
            // createChannel.
            createChannel(stream, withMark, module = false, urlData = urlData, stream2 = stream2)
        }
    }

    /**
     * Opens a network track. With destCachePath set, it gets a cache file and either writes the
     * download into it through BufferingDownloadProc, or, for URLs containing .m3u, hands the file
     * to a ChannelM3U8ControllerImpl that downloads into it while the stream reads from that file.
     * On failure the download proc is closed, which deletes its file, and the error is rethrown.
     */
    fun prepareNet(urlData: UrlData<*>, destCachePath: String?, isHls: Boolean, withMark: Boolean, forGapless: Boolean): Channel {
        val url = urlData.url
        var m3U8Controller: PlaybackController? = null
        // Used for the stream below and also passed to the controller. It chooses the decode flag
        // and reads m3U8Controller only when called, so its hls argument is true once a controller
        // exists.
        val createChannel: ((Boolean) -> Int) -> Channel = { createStream ->
            val shouldBufferOrGapless = isBufferingAllowed && !forGapless || isGapless || forGapless
            val streamCode = createStream(shouldBufferOrGapless)
            checkHandle(streamCode)
            val chan = this.createChannel(streamCode, forGapless, false, urlData, 0, m3U8Controller != null)
            chan.updateFilePosition()
            chan
        }
        val flags = BASS.BASS_STREAM_DECODE
        // A gapless preload leaves the playing channel alone; otherwise that channel is stopped,
        // fading out when isHls is true.
        if (!forGapless) {
            stopChannel(isHls)
        }

        // No cache file is made without destCachePath; DownloadControllerFactory's existing buffer
        // file is used first, otherwise DownloadData.copyCachedVkFile supplies one.
        val bufferingFile = destCachePath?.let {
            DownloadControllerFactory.getBufferFile(url) ?: DownloadData.copyCachedVkFile(destCachePath, withMark)
        }
        // True when the URL contains .m3u; that selects the controller path instead of the
        // download callback.
        val existFile = url.contains(".m3u")
        var downloadproc: BufferingDownloadProc? = null
        bufferingFile?.let { currentDownloadFile ->
            if (!existFile) {
                // If the file cannot be opened, downloadproc stays null and the URL stream is
                // created without a cache writer.
                val fc = openFileChannel(currentDownloadFile)
                fc?.let {
                    downloadproc = BufferingDownloadProc(currentDownloadFile, it, null, destCachePath!!, urlData, listener)
                }
            } else {
                m3U8Controller = ChannelM3U8ControllerImpl(url, currentDownloadFile, createChannel).apply {
                    // Failed blocks are not reported as cached; errors reach the listener with the
                    // exception's message.
                    setOnBlockReady { bufferFile, failed ->
                        if (!failed) {
                            listener?.onBufferComplete(bufferFile, destCachePath!!, urlData)
                        }
                    }
                    setOnError {
                        AppLogger.logError("#BassPlayer download error was called")
                        listener?.onError(it?.message)
                    }
                    startDownload()
                }
            }

        }

        val channel1 = try {
            createChannel { shouldBufferOrGapless ->
                if (m3U8Controller != null)
                    // 0x40000000: read the cache file asynchronously
                    BASS.BASS_StreamCreateFile(bufferingFile?.absolutePath, 0L, 0L,
                            (if (shouldBufferOrGapless) flags else 0) or 0x40000000)
                else
                    BASS.BASS_StreamCreateURL(url, 0, if (shouldBufferOrGapless) flags else 0, downloadproc, null)
            }
        } catch (e: Exception) {
            downloadproc?.close()
            throw e
        }
        // Only the download-callback path treats a 0 handle as fatal here; with a controller the
        // channel is kept.
        if (channel1.handle == 0 && m3U8Controller == null) {
            downloadproc?.close()
            m3U8Controller?.onFreeChannel()
            throwError(urlData)
        }
        // Links both directions: the controller or download proc gets the channel it reads
        // progress from, and the channel holds its feeder.
        val controller = m3U8Controller
        if (controller != null) {
            channel1.attachController(controller)
            controller.attachChannel(channel1)
        } else {
            downloadproc?.let {
                it.setChannel(channel1)
                channel1.attachDownloader(it)
            }
        }
        return channel1
    }

    /**
     * Three outcomes. With buffering allowed, not ret and not a module, it builds a mixer-based
     * ChannelG. Otherwise it builds a plain Channel, wrapped in a tempo stream when gapless and
     * either not ret or a module. Example: a file with withMark true gives ret true, so it skips
     * the mixer and, not being a module, also the tempo wrap.
     */
    private fun createChannel(streamCode: Int, ret: Boolean, module: Boolean, urlData: UrlData<*>, stream2: Int, hls: Boolean = false): Channel {
        val channel = if (isBufferingAllowed && !ret && !module)
            createGaplessChannel(streamCode, urlData, stream2, hls)
        else {
            val stream = if ((!ret || module) && gapless)
                createTempoStream(streamCode, urlData, hls)
            else
                streamCode

            Channel(stream, channelListener, stream2, urlData, module)
        }
        return channel
    }

    /**
     * Reads the source's sample rate into the shared channelInfo, creates a stereo mixer at that
     * rate that ends when its source ends, and adds the source. With gapless the mixer is a decode
     * stream wrapped for tempo. ChannelG keeps the source, the mixer and the playable stream.
     */
    private fun createGaplessChannel(streamCode: Int, urlData: UrlData<*>, stream2: Int, hls: Boolean): ChannelG {
        BASS.BASS_ChannelGetInfo(streamCode, channelInfo)
        val freq = channelInfo.freq
        val shouldBufferOrGapless =
                if (gapless)
                    BASS.BASS_STREAM_DECODE or
                            BASSmix.BASS_MIXER_END
                else
                    BASSmix.BASS_MIXER_END

        val mix = BASSmix.BASS_Mixer_StreamCreate(freq, 2, shouldBufferOrGapless).apply {
            checkHandle(this)
            if (this == 0 && !hls) {
                throwError(urlData)
            }
        }
        val wasAdded = BASSmix.BASS_Mixer_StreamAddChannel(mix, streamCode, 8388608)
        AppLogger.logDebug("gapless: makeMix channel Was added = $wasAdded")
        val stream = if (gapless)
            createTempoStream(mix, urlData, hls)
        else
            mix
        return ChannelG(streamCode, channelListener, mix, stream, freq, stream2, urlData)
    }

    /**
     * Wraps handle in a tempo stream only when gapless; FREESOURCE makes freeing the tempo stream
     * free the source too. A 0 result throws unless hls, in which case 0 is returned.
     */
    private fun createTempoStream(handle: Int, urlData: UrlData<*>, hls: Boolean): Int {
        var handleTemp: Int = handle
        if (gapless) {
            handleTemp = BASS_FX.BASS_FX_TempoCreate(handleTemp, BASS_FX.BASS_FX_FREESOURCE)
            checkHandle(handleTemp)
            if (handleTemp == 0 && !hls) {
                throwError(urlData)
            }
        }
        return handleTemp
    }

    /**
     * Opens with append false, so an existing file is truncated. An IOException is reported to the
     * listener and logged, and null is returned.
     */
    private fun openFileChannel(file: File?): FileChannel? {
        if (file == null) {
            return null
        }
        return try {
            FileOutputStream(file, false).channel
        } catch (e: IOException) {
            listener?.onError(e.message)
            AppLogger.logException(e)
            null
        }
    }

    /**
     * Priority 2, with attack 5, release 300 and threshold -20. The gain falls as progress rises:
     * 50 gives 7 - 5 = 2, 70 gives 0 and 100 gives -3.
     */
    fun addCompressor(handle: Int, progress: Float) {
        compressorHandle = BASS.BASS_ChannelSetFX(handle, BASS_FX.BASS_FX_BFX_COMPRESSOR2, 2)

        val c = BASS_BFX_COMPRESSOR2()
        BASS.BASS_FXGetParameters(compressorHandle, c)
        c.fAttack = 5f
        c.fRelease = 300f
        c.fThreshold = -20f
        c.fGain = 7f - progress / 10
        BASS.BASS_FXSetParameters(compressorHandle, c)
    }

    fun setCompressorGain(progress: Float) {
        val c = BASS_BFX_COMPRESSOR2()
        BASS.BASS_FXGetParameters(compressorHandle, c)
        c.fGain = 7f - progress / 10
        BASS.BASS_FXSetParameters(compressorHandle, c)
    }

    /**
     * Fixed damp settings on all channels at priority 3.
     */
    private fun addDamp(handle: Int) {
        dampHandle = BASS.BASS_ChannelSetFX(handle, BASS_FX.BASS_FX_BFX_DAMP, 3)

        val p = BASS_BFX_DAMP()
        p.fTarget = 0.98f
        p.fQuiet = 0.04f
        p.fRate = 0.04f
        p.fDelay = 0.2f
        p.fGain = 2f
        p.lChannel = BASS_FX.BASS_BFX_CHANALL
        BASS.BASS_FXSetParameters(dampHandle, p)
    }

    fun addEcho(handle: Int, wetDryMix: Float) {
        echoHandle = BASS.BASS_ChannelSetFX(handle, BASS.BASS_FX_DX8_ECHO, 1)
        setEchoMix(wetDryMix)
    }

    /**
     * Filter type 7 at 150 Hz with slope 0.5 on all channels; gain from progressToDb.
     */
    fun addLowShelf(handle: Int, progress: Float) {
        bassHandle = BASS.BASS_ChannelSetFX(handle, BASS_FX.BASS_FX_BFX_BQF, 1)
        val bIn = BASS_BFX_BQF()
        bIn.lFilter = 7
        bIn.fCenter = 150f
        bIn.fGain = EqualizerBandsFragment.progressToDb(progress)
        bIn.fS = 0.5f
        bIn.lChannel = BASS_FX.BASS_BFX_CHANALL
        BASS.BASS_FXSetParameters(bassHandle, bIn)
    }

    /**
     * Filter type 8 at 7000 Hz with slope 0.5 on all channels; gain from progressToDb.
     */
    fun addTreble(handle: Int, progress: Float) {
        trebleHandle = BASS.BASS_ChannelSetFX(handle, BASS_FX.BASS_FX_BFX_BQF, 1)
        val bIn = BASS_BFX_BQF()
        bIn.lFilter = 8
        bIn.fCenter = 7000f
        bIn.fGain = EqualizerBandsFragment.progressToDb(progress)
        bIn.fS = 0.5f
        bIn.lChannel = BASS_FX.BASS_BFX_CHANALL
        BASS.BASS_FXSetParameters(trebleHandle, bIn)
    }

    /**
     * Maps the setting logarithmically: 100 gives 20*ln(1) = 0 and 50 gives about -13.9.
     * applyAllEffects calls this only for levels of at least 1, so ln never sees 0 from there.
     */
    fun setReverbMix(mix: Float) {
        val p = BASS_DX8_REVERB()
        BASS.BASS_FXGetParameters(reverbHandle, p)
        p.fReverbMix = 20f * ln(mix / 100)
        BASS.BASS_FXSetParameters(reverbHandle, p)
    }

    /**
     * Linear map: 0 gives -1, 50 gives about -0.09 and 100 gives 0.82.
     */
    fun setAutowahFeedback(fFeedback: Float) {
        val p = BASS_BFX_AUTOWAH()
        BASS.BASS_FXGetParameters(autowahHandle, p)
        p.fFeedback = fFeedback * 0.0182f - 1
        BASS.BASS_FXSetParameters(autowahHandle, p)
    }

    fun setEchoMix(fWetDryMix: Float) {
        val p = BASS_DX8_ECHO()
        BASS.BASS_FXGetParameters(echoHandle, p)
        p.fWetDryMix = fWetDryMix
        BASS.BASS_FXSetParameters(echoHandle, p)
    }

    /**
     * gapless is true only when hls is true and gap and m3u are not both true. Example: hls true,
     * gap true and m3u false give true.
     */
    fun updateGapless(hls: Boolean, gap: Boolean, m3u: Boolean) {
        this.gapless = hls && !(gap && m3u)
    }

    fun setChannel(channel: Channel) {
        this.channel = channel
    }

    fun stopChannel(force: Boolean) {
        channel?.let {
            // force fades out using crossfadeMillis. In either case the reference is cleared, so
            // later calls act on no channel.
            if (force) {
                it.stopAndFadeOut(crossfadeMillis, true, null)
            } else {
                it.stopWithHandler(null)
            }
            channel = null
        }
    }

    /**
     * Adds one peak-EQ FX at priority 0 and configures bands 0 to 11, with centers from 29 Hz to
     * 16 kHz, each about 1.78 times the one before, all taken from bandGains. Uses the companion's
     * shared peakEq object and changes only band, center and gain between bands.
     */
    private fun addEqualizer(handle: Int) {
        eqFxHandle = BASS.BASS_ChannelSetFX(handle, BASS_FX.BASS_FX_BFX_PEAKEQ, 0)

        peakEq.lChannel = BASS_FX.BASS_BFX_CHANALL
        peakEq.lBand = 0
        peakEq.fBandwidth = bandwidth
        peakEq.fCenter = 29f
        peakEq.fGain = bandGains[0]
        peakEq.fQ = 0f
        BASS.BASS_FXSetParameters(eqFxHandle, peakEq)

        peakEq.lBand = 1
        peakEq.fCenter = 52f
        peakEq.fGain = bandGains[1]
        BASS.BASS_FXSetParameters(eqFxHandle, peakEq)

        peakEq.lBand = 2
        peakEq.fCenter = 92f
        peakEq.fGain = bandGains[2]
        BASS.BASS_FXSetParameters(eqFxHandle, peakEq)

        peakEq.lBand = 3
        peakEq.fCenter = 164f
        peakEq.fGain = bandGains[3]
        BASS.BASS_FXSetParameters(eqFxHandle, peakEq)

        peakEq.lBand = 4
        peakEq.fCenter = 292f
        peakEq.fGain = bandGains[4]
        BASS.BASS_FXSetParameters(eqFxHandle, peakEq)

        peakEq.lBand = 5
        peakEq.fCenter = 520f
        peakEq.fGain = bandGains[5]
        BASS.BASS_FXSetParameters(eqFxHandle, peakEq)

        peakEq.lBand = 6
        peakEq.fCenter = 928f
        peakEq.fGain = bandGains[6]
        BASS.BASS_FXSetParameters(eqFxHandle, peakEq)

        peakEq.lBand = 7
        peakEq.fCenter = 1653f
        peakEq.fGain = bandGains[7]
        BASS.BASS_FXSetParameters(eqFxHandle, peakEq)

        peakEq.lBand = 8
        peakEq.fCenter = 2946f
        peakEq.fGain = bandGains[8]
        BASS.BASS_FXSetParameters(eqFxHandle, peakEq)

        peakEq.lBand = 9
        peakEq.fCenter = 5250f
        peakEq.fGain = bandGains[9]
        BASS.BASS_FXSetParameters(eqFxHandle, peakEq)

        peakEq.lBand = 10
        peakEq.fCenter = 9353f
        peakEq.fGain = bandGains[10]
        BASS.BASS_FXSetParameters(eqFxHandle, peakEq)

        peakEq.lBand = 11
        peakEq.fCenter = 16000f
        peakEq.fGain = bandGains[11]
        BASS.BASS_FXSetParameters(eqFxHandle, peakEq)
    }

    private fun setFlangerDepth(depth: Int) {
        val p = BASS_DX8_FLANGER()
        BASS.BASS_FXGetParameters(flangerHandle, p)
        p.fDepth = depth.toFloat()
        BASS.BASS_FXSetParameters(flangerHandle, p)
    }

    /**
     * Applies the current volume on all channels at priority 1.
     */
    private fun addVolumeFx(handle: Int) {
        volumeHandle = BASS.BASS_ChannelSetFX(handle, BASS_FX.BASS_FX_BFX_VOLUME, 1)

        val bIn = BASS_BFX_VOLUME()
        bIn.lChannel = BASS_FX.BASS_BFX_CHANALL
        bIn.fVolume = volume
        BASS.BASS_FXSetParameters(volumeHandle, bIn)
    }

    /**
     * A compressor at priority 2 with threshold -1, attack 20 and release 350; its other
     * parameters are read back from the FX first.
     */
    private fun addLimiter(handle: Int) {
        limiterHandle = BASS.BASS_ChannelSetFX(handle, BASS_FX.BASS_FX_BFX_COMPRESSOR2, 2)
        BASS_BFX_COMPRESSOR2().let {
            BASS.BASS_FXGetParameters(limiterHandle, it)
            // -1 dB is the linear threshold 0.89.
            it.fThreshold = -1f
            it.fAttack = 20f
            it.fRelease = 350f

            BASS.BASS_FXSetParameters(limiterHandle, it)
        }
    }

    /**
     * Applies progressToDb, then two thirds when bandsEnabled. Example: 6 dB becomes 4.
     */
    private fun scaleBandGain(value: Float): Float {
        val coefGain = EqualizerBandsFragment.progressToDb(value).let {
            if (bandsEnabled)
                it * 2.0f / 3.0f
            else
                it
        }
        return coefGain
    }

    /**
     * Progress / 100 + 0.5: 50 gives 1.0, 0 gives 0.5 and 100 gives 1.5. In pro mode, values above
     * 1 are multiplied by another 1.5, so 100 gives 2.25.
     */
    private fun convertVolume(progress: Float) =
            if (proMode)
                (progress / 100f + .5f).let {
                    if (it > 1f) it * 1.5f else it
                }
            else
                (progress / 100f + .5f)

    /**
     * Scales each of EqualizerBandsFragment.bandCount bands by two thirds, reading the current
     * gain from the FX rather than from bandGains. Without an attached equalizer the gains are
     * left as they are, but the limiter is still added.
     */
    private fun enableBands(handle: Int) {
        bandsEnabled = true
        addLimiter(handle)

        if (eqFxHandle != 0) {
            val eq = BASS_BFX_PEAKEQ()
            val count = EqualizerBandsFragment.bandCount
            for (i in 0 until count) {
                eq.lBand = i
                BASS.BASS_FXGetParameters(eqFxHandle, eq)
                bandGains[i] = eq.fGain * 2.0f / 3.0f
                eq.fGain = bandGains[i]
                BASS.BASS_FXSetParameters(eqFxHandle, eq)
            }
        }
    }

    /**
     * Reverses enableBands: 3/2 undoes the 2/3, so a band at 4 returns to 6. The limiter is
     * removed first in either case.
     */
    private fun resetBandGains() {
        BASS.BASS_ChannelRemoveFX(streamHandle, limiterHandle)
        bandsEnabled = false
        if (eqFxHandle != 0) {
            val eq = BASS_BFX_PEAKEQ()
            val count = EqualizerBandsFragment.bandCount
            for (i in 0 until count) {
                eq.lBand = i
                BASS.BASS_FXGetParameters(eqFxHandle, eq)
                bandGains[i] = eq.fGain * 3.0f / 2.0f
                eq.fGain = bandGains[i]
                BASS.BASS_FXSetParameters(eqFxHandle, eq)
            }
        }
    }

    /**
     * Writes to the existing volume FX without adding one.
     */
    private fun setVolumeValue(volume: Float) {
        val bIn = BASS_BFX_VOLUME()
        bIn.fVolume = volume
        bIn.lChannel = BASS_FX.BASS_BFX_CHANALL
        BASS.BASS_FXSetParameters(volumeHandle, bIn)
    }

    /**
     * progress -1 changes only the mode; any other value recomputes volume under the new mode and
     * writes it to volumeHandle.
     */
    fun setProEqualizer(isProEqualizer: Boolean, progress: Int) {
        proMode = isProEqualizer
        if (progress != -1) {
            volume = convertVolume(progress.toFloat())
            setVolumeValue(volume)
        }
    }

    /**
     * Keeps the volume FX present only while the gain is not 1: moving away from 1 adds it,
     * reaching 1 removes it, and other changes update it. Example: progress 50 yields 1.0, so an
     * attached FX is removed.
     */
    fun setVolume(progress: Float) {
        val value = convertVolume(progress)
        if (value == volume) return
        if (volume == 1f) {
            volume = value
            addVolumeFx(streamHandle)
        } else {
            volume = value
            if (volume == 1f) {
                removeVolumeFx()
            } else {
                setVolumeValue(volume)
            }
        }
    }

    /**
     * Returns 0 without a channel.
     */
    fun readPcm(buffer: ByteBuffer, shiftLen: Int): Int {
        return channel?.readData(buffer, shiftLen) ?: 0
    }

    /**
     * errorCode holds the BASS error code that produced the message.
     */
    class BassException(message: String, val errorCode: Int) : Exception(message)

    /**
     * Callbacks to the owner for channel creation, a finished cache file, errors and the end of a
     * track.
     */
    interface PlayerListener {
        fun onChannelCreated(channelG: ChannelG)
        fun onBufferComplete(file: File, destCachePath: String, urlData: UrlData<*>)
        fun onError(error: String?)
        fun onCompletion()
    }

    // Writes the downloaded stream into the cache file and reports once the track is fully cached
    class BufferingDownloadProc(private val bufferingFile: File,
                                private val fc: FileChannel,
                                channel: Channel?,
                                private val destCachePath: String,
                                private val bufferingFileLocalAudio: UrlData<*>,
                                private val listener: PlayerListener?) : BASS.DOWNLOADPROC {
        @Volatile
        private var closed: Boolean = false
        @Volatile
        private var channel: Channel? = channel

        /**
         * Called by BASS for each downloaded chunk. At the end, the download counts as finished
         * only if a seekable channel is over 95% through or an unseekable one has read at least
         * 2000 bytes. Then the channel is marked paused and the file is handed to the listener;
         * otherwise the file is deleted. Any IOException also deletes the file.
         */
        override fun DOWNLOADPROC(buffer: ByteBuffer?, length: Int, user: Any?) {
            try {
                if (!fc.isOpen) return
                buffer?.run {
                    fc.write(this)
                    return
                }

                // A null buffer means the download has ended
                channel?.let {
                    val seekable = it.seekable
                    val approveDownloadComplete = if (seekable) it.getProgress() > .95f else it.currentBytePosition >= 2000
                    if (approveDownloadComplete) {
                        AppLogger.logDebug("hls cache: successfully downloaded!!!11 hls = $seekable, progress = ${it.getProgress()}")
                        it.markPaused()
                        listener?.onBufferComplete(bufferingFile, destCachePath, bufferingFileLocalAudio)
                    } else {
                        AppLogger.logDebug("hls cached totalEncData = ${it.fileLen} filePos = ${it.currentBytePosition} totalProgress = ${it.getProgress()}")
                        close()
                    }
                }

                // After a successful finish, closed is still false, so the file channel is closed
                // here without deleting the file.
                if (!closed) {
                    fc.close()
                }
            } catch(e: IOException) {
                AppLogger.logDebug("hls cache: exception!!! riced!!!!11 ${e.message}")
                close()
            }
        }

        fun setChannel(channel: Channel) {
            this.channel = channel
        }

        /**
         * Deletes the partial file and closes the channel the first time only; later calls do
         * nothing.
         */
        fun close() {
            if (!closed) {
                bufferingFile.delete()
                closed = true
                try {
                    fc.close()
                } catch (ignored: IOException) {
                }
            }
        }
    }

    companion object {
        const val EQUALIZER_VOLUME = "equal12"
        const val EQUALIZER_BALANCE = "equal15"
        /**
         * Bandwidth shared by the mid peak and every equalizer band.
         */
        private var bandwidth = 0.8333333f
        val channelInfo = BASS.BASS_CHANNELINFO()
        private val peakEq = BASS_BFX_PEAKEQ()

        // True when no band gain is far enough from zero to need the equalizer
        private fun isWithinRange(values: FloatArray) =
                values.firstOrNull { Math.abs(it) > 0.6f } == null

        /**
         * Tries BASS_StreamFree, then BASS_MusicFree, so the same call frees both stream handles
         * and module handles.
         */
        fun freeStream(handle: Int): Boolean {
            var res = BASS.BASS_StreamFree(handle)
            if (!res) {
                res = BASS.BASS_MusicFree(handle)
            }
            return res
        }

        fun checkHandle(handle: Int): Int {
            return handle
        }

        /**
         * Declared as Nothing, so callers can use it in checks without a return; the message comes
         * from Errors.describeErrorCode.
         */
        private fun throwError(urlData: UrlData<*>, code: Int = BASS.BASS_ErrorGetCode()): Nothing {
            AppLogger.logDebug("audio: onError called error = $code")

            throw BassException(Errors.describeErrorCode(urlData, code), code)
        }
    }
}
