package air.stellio.player.Services

import air.stellio.player.Activities.LockScreenActivity
import air.stellio.player.Activities.NotifPrefActivity
import air.stellio.player.App
import air.stellio.player.Datas.enums.Loop
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.main.AbsAudios
import air.stellio.player.Datas.main.LocalAudioCue
import air.stellio.player.Datas.main.UrlData
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Datas.states.isRepeatMode
import air.stellio.player.Datas.v.MessageBundleBuilder
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.BassPlayer
import air.stellio.player.Helpers.Channel
import air.stellio.player.Helpers.ChannelG
import air.stellio.player.Helpers.MultipleBroadcastReceiver
import air.stellio.player.Helpers.WidgetUpdater
import air.stellio.player.MainActivity
import air.stellio.player.R
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import androidx.core.app.NotificationCompat
import androidx.media.session.MediaButtonReceiver
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.io.File
import java.util.Random
import kotlin.jvm.internal.Ref

/**
 * The playback service. Activities, widgets, the notification and the media session send it the
 * "air.stellio.player.action.*" intents; its companion is the playback state the rest of the app
 * reads (queue, position, play state, shuffle, loop, the engine).
 */
class PlayingService : Service(), BassPlayer.PlayerListener, AudioManager.OnAudioFocusChangeListener {

    val handler = Handler(Looper.getMainLooper())
    private lateinit var mediaSessionManager: MediaSessionManager
    private lateinit var scrobbler: Scrobbler
    private lateinit var widgetUpdater: WidgetUpdater
    private var shakeDetector: ShakeDetector? = null
    private val listeners = ArrayList<PlayerCallback>()
    private val receiver = MultipleBroadcastReceiver()
    private var loadDisposable: Disposable? = null
    private var coverDisposable: Disposable? = null
    private var gaplessDisposable: Disposable? = null
    private var gaplessIndex = -1
    private var cover: Bitmap? = null
    // The notification shows from the first play until it is swiped away or the service closes.
    private var notificationVisible = false
    // The play state last set: a pause's fade-out still sounds, but the notification shows it paused.
    private var playState = false
    private var failedInRow = 0
    private var pausedByFocusLoss = false
    // When the current stretch of play began (elapsedRealtime), for the menu's time listened.
    private var playStartedAt = 0L

    inner class PlayingBinder : Binder() {
        val service: PlayingService
            get() = this@PlayingService
    }

    override fun onBind(intent: Intent): IBinder = PlayingBinder()

    override fun onCreate() {
        super.onCreate()
        instance = this
        App.initBass(this)
        player.setListener(this)
        applyPlaybackSettings()
        mediaSessionManager = MediaSessionManager(this)
        scrobbler = Scrobbler(this, App.pref)
        listeners.add(mediaSessionManager)
        widgetUpdater = WidgetUpdater(App.pref, this)
        listeners.add(widgetUpdater)
        listeners.add(scrobbler)
        listeners.addAll(App.pluginController.getPlayerCallbacks())
        shakeDetector = ShakeDetector(this) { startAction(ACTION_NEXT, false, Intent(ACTION_NEXT)) }.also { it.updateSensor() }
        receiver.addHandler({ if (isPlaying) pause() }, AudioManager.ACTION_AUDIO_BECOMING_NOISY)
                .addHandler({ showLockScreen() }, Intent.ACTION_SCREEN_OFF)
                .addHandler({ refreshWidgets(it.getStringExtra("widget_name")) }, "air.stellio.player.action.update_widget")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, receiver.createIntentFilter(), Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, receiver.createIntentFilter())
        }
        EventBus.getDefault().register(this)
        mediaSessionManager.setQueue(audios)
        for (listener in listeners) (listener as? PlayerListener)?.onPlayerReady(false)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start through startForegroundService must reach startForeground at once.
        updateNotification(true)
        val action = intent?.action
        if (action == Intent.ACTION_MEDIA_BUTTON) {
            MediaButtonReceiver.handleIntent(mediaSessionManager.mediaSession, intent)
        } else if (action != null) {
            startAction(action, intent.hasExtra("_from_widget"), intent)
        }
        // Leaves the foreground again unless the action started playback.
        updateNotification(false)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        countListened(false)
        loadDisposable?.dispose()
        coverDisposable?.dispose()
        gaplessDisposable?.dispose()
        state.saveState(true)
        for (listener in listeners) listener.onDestroy()
        listeners.clear()
        shakeDetector?.unregisterSensor()
        unregisterReceiver(receiver)
        EventBus.getDefault().unregister(this)
        (getSystemService(Context.AUDIO_SERVICE) as AudioManager).abandonAudioFocus(this)
        player.stopChannel(false)
        player.freeBass()
        isPrepared = false
        instance = null
        super.onDestroy()
    }

    /**
     * Runs one of the service actions; fromWidget tells that a widget button sent it.
     */
    fun startAction(action: String?, fromWidget: Boolean, intent: Intent) {
        AppLogger.logDebug("service: action $action fromWidget = $fromWidget")
        when (action) {
            ACTION_PLAY -> if (playState) pause() else play()
            ACTION_INSTANT_PLAY -> play()
            ACTION_INSTANT_PAUSE -> pause()
            ACTION_NEXT -> next(true)
            ACTION_PREVIOUS -> previous()
            ACTION_LOAD -> loadTrack(intent.getIntExtra("index_track", currentPosition), true)
            ACTION_SEEK -> player.seekWithinLoop(intent.getIntExtra("seekto", 0))
            ACTION_SHUFFLE -> if (intent.getBooleanExtra("shuffle_toggle", true)) {
                state.queueModified = switchShuffle(state.queueModified)
            }
            ACTION_LOOP -> loop = if (intent.hasExtra("loop_extra_enum"))
                Loop.valueAt(intent.getIntExtra("loop_extra_enum", 0)) else loop.defaultNext
            ACTION_CLOSE -> stopPlayback()
            ACTION_SETTINGS -> onSettingsChanged(intent.getStringExtra("Stellio.Key"), intent.getBooleanExtra("Stellio.SettingsValue", false))
            ACTION_RELOAD -> loadTrack(currentPosition, isPlaying, player.position)
        }
    }

    fun stopPlayback() {
        notificationVisible = false
        pause()
        stopForeground(true)
        stopSelf()
    }

    private fun play() {
        if (!isPrepared || player.currentChannel == null) {
            loadTrack(currentPosition, true)
            return
        }
        requestAudioFocus()
        player.resumeWithFade(true)
        player.openAudioSession()
        notificationVisible = true
        onPlayStateChanged(true)
    }

    private fun pause() {
        player.pauseWithFade(true)
        onPlayStateChanged(false)
    }

    private fun onPlayStateChanged(playing: Boolean) {
        countListened(playing)
        playState = playing
        for (listener in listeners) listener.onPlayingChanged(playing, currentAudio, false)
        // Paused with hide_notif, the lock screen player closes as the notification does.
        EventBus.getDefault().post(MessageBundleBuilder(ACTION_PLAY).putBoolean("hide_notif", !playing && App.pref.getBoolean("hide_notif", false)))
        updateNotification(false)
    }

    /** The menu's count panel: one more track played ("songs_played"). */
    private fun countTrack() {
        App.pref.edit().putLong("songs_played", App.pref.getLong("songs_played", 0) + 1).apply()
    }

    /**
     * Adds the whole seconds played since the last start to the menu's time listened
     * ("songs_seconds_played"); playing on keeps the part of a second left over.
     */
    private fun countListened(playing: Boolean) {
        val now = SystemClock.elapsedRealtime()
        val millis = if (playState) now - playStartedAt else 0L
        if (millis >= 1000) App.pref.edit().putLong("songs_seconds_played", App.pref.getLong("songs_seconds_played", 0) + millis / 1000).apply()
        playStartedAt = if (playing) now - millis % 1000 else 0L
    }

    private fun next(userAction: Boolean) {
        val size = audios.size()
        if (size == 0) return
        val nextIndex = currentPosition + 1
        when {
            nextIndex < size -> loadTrack(nextIndex, true)
            loop.isNextMode -> loadNextList(true)
            // The end of the list without repeat stops at the first track.
            loop == Loop.No && !userAction -> loadTrack(0, false)
            else -> loadTrack(0, true)
        }
    }

    private fun previous() {
        // Past the first seconds, previous restarts the current track.
        if (isPrepared && player.position > 3) {
            player.seekWithinLoop(0)
            return
        }
        val size = audios.size()
        if (size == 0) return
        when {
            currentPosition > 0 -> loadTrack(currentPosition - 1, true)
            loop.isNextMode -> loadNextList(false)
            else -> loadTrack(size - 1, true)
        }
    }

    /**
     * The repeat modes NextStop and NextList go on with the next local list when the queue ends.
     */
    private fun loadNextList(forward: Boolean) {
        loadDisposable?.dispose()
        loadDisposable = Single.fromCallable { NextListGetter(forward, loop == Loop.NextStop).getNextList() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ nextList ->
                    audios = nextList.audios
                    loadTrack(nextList.index, true)
                }, { error ->
                    AppLogger.logDebug("service: next list failed ${error.message}")
                    val stopped = (error as? NextListGetter.NextListException)?.reason == NextListGetter.NextListException.Reason.StoppedException
                    loadTrack(if (forward) 0 else audios.size() - 1, !stopped)
                })
    }

    private fun loadTrack(index: Int, play: Boolean, seekSeconds: Int = 0) {
        val list = audios
        if (list.size() == 0) {
            isPrepared = false
            return
        }
        currentPosition = if (index in 0 until list.size()) index else 0
        val position = currentPosition
        val audio = list.getItem(position)
        val shouldPlay = play || forcePlay
        forcePlay = false
        isPrepared = false
        loadDisposable?.dispose()
        loadDisposable = list.getUrlData(position).observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ openTrack(it, audio, position, shouldPlay, seekSeconds) }, { onTrackFailed(audio, it) })
        onTrackChanged(audio, position)
    }

    private fun openTrack(urlData: UrlData<*>, audio: AbsAudio, position: Int, play: Boolean, seekSeconds: Int) {
        // Crossfade only applies when one track hands over to another while playing.
        val fade = if (isPlaying && crossfadeEnabled) crossfadeMillis else 0
        val channel: Channel = try {
            if (urlData.isRemote)
                player.prepareNet(urlData, urlData.codec, urlData.url.contains(".m3u"), false, false)
            else
                player.prepareFile(urlData, fade != 0, false)
        } catch (e: BassPlayer.BassException) {
            if (urlData.handleError(e)) {
                loadTrack(position, play, seekSeconds)
            } else {
                onTrackFailed(audio, e)
            }
            return
        }
        // Cue tracks play a part of their file: playCount holds the start and rating the end.
        val cue = audio as? LocalAudioCue
        // Gapless needs the mixer channel: it reports the end nearing, so the next track can follow.
        channel.start(fade, fade != 0, cue?.playCount ?: 0, cue?.rating ?: 0, gaplessEnabled && channel is ChannelG, false)
        player.setChannel(channel)
        isPrepared = true
        failedInRow = 0
        if (seekSeconds > 0) player.seekWithinLoop(seekSeconds)
        if (play) {
            requestAudioFocus()
            player.resumeWithFade()
            player.openAudioSession()
            notificationVisible = true
            countTrack()
        }
        for (listener in listeners) listener.onTrackUpdated(audio, position, audios.size(), play, fade != 0, false)
        App.pref.edit().putInt("last_track_total_time", player.duration).apply()
        // The lock screen reads the new track's length once it is opened.
        EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.TrackBuffered"))
        onPlayStateChanged(play)
    }

    private fun onTrackFailed(audio: AbsAudio, error: Throwable) {
        AppLogger.logDebug("service: track ${audio.fileName} failed: ${error.message}")
        isPrepared = false
        for (listener in listeners) (listener as? PlayerListener)?.onAudioMissing(true)
        // Skips unplayable tracks, but stops once every track of the queue failed.
        if (++failedInRow < audios.size()) {
            handler.post { next(false) }
        } else {
            failedInRow = 0
            onPlayStateChanged(false)
        }
    }

    /** Shows audio as the current track: saved as the last track, its cover loaded, listeners told. */
    fun onTrackChanged(audio: AbsAudio, position: Int) {
        cover = null
        App.pref.edit()
                .putInt("last_tracks_count", audios.size())
                .putString("last_title", audio.title)
                .putString("last_artist", audio.artist)
                .putString("last_album", audio.album)
                .putString("last_genre", audio.composer)
                .putString("last_track_url", audio.fileName)
                .putInt("last_track_bitrate", audio.bitrate)
                .apply()
        EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.TrackChanged"))
        coverDisposable?.dispose()
        val count = audios.size()
        coverDisposable = audio.getCoverUrl(true)
                .subscribeOn(Schedulers.io())
                .subscribe(CoverLoadConsumer<Any>({ track, index, total, bitmap, url, colors ->
                    handler.post {
                        if (track == currentAudio) {
                            cover = bitmap
                            for (listener in listeners) listener.onTrackStarted(track, index, isPlaying, total, bitmap, url, colors)
                            updateNotification(false)
                        }
                    }
                }, audio, position, count, Ref.ObjectRef(), null), { AppLogger.logError(it.toString()) })
        updateNotification(false)
    }

    /**
     * Called by BassPlayer from the BASS thread when the channel reaches its end. A next track
     * prepared for gapless play joins the mixer right here, so that no gap is heard.
     */
    override fun onCompletion() {
        val channel = player.currentChannel
        val sleepDue = sleepTimerValue != SLEEP_TIMER_UNSET && queuePosition + 1 >= sleepTimerValue
        if (!sleepDue && channel is ChannelG && channel.hasSecondChannel()) {
            val audio = channel.secondAudio
            channel.releaseFirstAndAddSecond(handler)
            handler.post { onGaplessHandover(channel, audio) }
        } else {
            handler.post { onTrackCompleted() }
        }
    }

    private fun onGaplessHandover(channel: ChannelG, audio: AbsAudio?) {
        if (audio == null) return
        if (sleepTimerValue != SLEEP_TIMER_UNSET) queuePosition++
        currentPosition = gaplessIndex
        countTrack()
        val cue = audio as? LocalAudioCue
        channel.start(0, false, cue?.playCount ?: 0, cue?.rating ?: 0, true, false)
        for (listener in listeners) listener.onTrackUpdated(audio, currentPosition, audios.size(), true, false, false)
        onTrackChanged(audio, currentPosition)
    }

    private fun onTrackCompleted() {
        // The sleep timer's track limit counts finished tracks.
        if (sleepTimerValue != SLEEP_TIMER_UNSET && ++queuePosition >= sleepTimerValue) {
            sleepTimerValue = SLEEP_TIMER_UNSET
            pause()
            EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.sleep"))
            return
        }
        if (loop == Loop.Track) loadTrack(currentPosition, true) else next(false)
    }

    /** A mixer channel nears its end (gapless): the next track is opened to follow it. */
    override fun onChannelCreated(channelG: ChannelG) {
        handler.post { prepareGaplessNext(channelG) }
    }

    private fun prepareGaplessNext(channelG: ChannelG) {
        val list = audios
        val index = when {
            loop == Loop.Track -> currentPosition
            currentPosition + 1 < list.size() -> currentPosition + 1
            loop == Loop.List -> 0
            else -> return
        }
        if (channelG !== player.currentChannel || channelG.hasSecondChannel()) return
        val audio = list.getOrNull(index) ?: return
        gaplessDisposable?.dispose()
        gaplessDisposable = list.getUrlData(index).observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ urlData ->
                    if (!urlData.isRemote && channelG === player.currentChannel) {
                        try {
                            channelG.setSecond(player.prepareFile(urlData, false, true), audio)
                            gaplessIndex = index
                        } catch (e: BassPlayer.BassException) {
                            AppLogger.logDebug("service: gapless next failed ${e.message}")
                        }
                    }
                }, { AppLogger.logError(it.toString()) })
    }

    override fun onBufferComplete(file: File, destCachePath: String, urlData: UrlData<*>) {
        // The stream was fully downloaded: the cache file becomes the cached copy of the track.
        val dest = File(destCachePath)
        dest.parentFile?.mkdirs()
        if (file.absolutePath != dest.absolutePath && !file.renameTo(dest)) {
            file.copyTo(dest, true)
            file.delete()
        }
        handler.post {
            val audio = urlData.audio
            // The plugin of the playing list records the file, as for a finished download.
            App.pluginController.findPlugin(state.pluginId)?.onAudioPathChanged(audio, dest.path, state)
            EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.TrackBuffered"))
            for (listener in listeners) (listener as? PlayerListener)?.onBufferingUpdate(false, player.position, player.duration, 2000, 2000)
            if (audio == currentAudio) mediaSessionManager.updatePlaybackState()
        }
    }

    override fun onError(error: String?) {
        handler.post {
            AppLogger.logError("service: stream error $error")
            currentAudio?.let { onTrackFailed(it, Exception(error)) }
        }
    }

    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> if (isPlaying) {
                pausedByFocusLoss = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                pause()
            }
            AudioManager.AUDIOFOCUS_GAIN -> if (pausedByFocusLoss) {
                pausedByFocusLoss = false
                play()
            }
        }
    }

    private fun requestAudioFocus() {
        (getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                .requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
    }

    private fun showLockScreen() {
        if (isPlaying && App.pref.getBoolean("lockscreen", false)) {
            startActivity(Intent(this, LockScreenActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    @Subscribe
    fun onMessage(event: MessageBundleBuilder) {
        when (event.message) {
            "io.stelio.player.action.service-should-notify-shuffle" ->
                for (listener in listeners) listener.onShuffleChanged(isShuffleEnabled)
            // The sleep timer's countdown ended (SleepDialog): playback stops.
            "air.stellio.player.action.sleep" -> if (isPlaying) pause()
        }
    }

    private fun onSettingsChanged(key: String?, value: Boolean) {
        when (key) {
            "scrobble" -> scrobbler.setScrobbleEnabled(value)
            "translatelockscreen" -> mediaSessionManager.setLockScreenEnabled(value)
            // The equalizer switch: off drops every effect; on, the screen has applied them itself.
            "equalizer" -> {
                applyPlaybackSettings()
                if (!value) with(player) {
                    resetAllFx()
                    removeBass()
                    removeCompressor()
                    removeMid()
                    removeTreble()
                    removeEcho()
                    removeAutowah()
                    removeReverb()
                    removeFlanger()
                    setDampEnabled(false)
                }
            }
            else -> {
                applyPlaybackSettings()
                shakeDetector?.refresh()
            }
        }
    }

    /** A widget was placed or its settings changed (widgetName): the widgets are drawn again. */
    private fun refreshWidgets(widgetName: String?) {
        if (widgetName != null) widgetUpdater.resetWidgetPrefs(widgetName)
        widgetUpdater.updateWidgetsWithTrack(currentAudio, audios.size(), currentPosition, cover)
    }

    private fun applyPlaybackSettings() {
        // Crossfade and gapless both play through the mixer channel.
        player.setCrossfadeEnabled(crossfadeEnabled || gaplessEnabled)
        player.setCrossfadeMillis(crossfadeMillis)
        player.setFadePauseEnabled(App.pref.getBoolean(KEY_FADE_PAUSE, true))
        // Tone and speed need a tempo stream; the player builds one while effects may apply.
        player.updateGapless(App.pref.getBoolean("equalizer", true), App.pref.getBoolean("powersaving", false),
                App.pref.getBoolean("powereffects", true))
    }

    private fun onQueueChanged() {
        mediaSessionManager.setQueue(audios)
        state.saveState(true)
        App.pref.edit().putInt("last_tracks_count", audios.size()).apply()
    }

    private fun notifyLoopChanged() {
        for (listener in listeners) listener.onLoopChanged(loop)
        EventBus.getDefault().post(MessageBundleBuilder(ACTION_LOOP))
    }

    private fun notifyShuffleChanged() {
        for (listener in listeners) listener.onShuffleChanged(isShuffleEnabled)
        EventBus.getDefault().post(MessageBundleBuilder(ACTION_SHUFFLE))
    }

    private fun pendingAction(action: String, requestCode: Int): PendingIntent =
            PendingIntent.getService(this, requestCode, Intent(action).setClass(this, PlayingService::class.java), PENDING_FLAGS)

    private fun buildNotification(): Notification {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.notif_channel_playback), NotificationManager.IMPORTANCE_LOW))
        }
        val audio = currentAudio
        val playing = playState
        // The two lines show the info types chosen in the notification settings.
        fun line(key: String, type: Int) = audio?.let { NotifPrefActivity.getInfoText(App.pref.getInt(key, type), it, audios.size(), currentPosition) }
        return NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(if (playing) android.R.drawable.ic_media_play else android.R.drawable.ic_media_pause)
                .setContentTitle(line(NotifPrefActivity.KEY_FIRST_LINE, NotifPrefActivity.TYPE_TITLE))
                .setContentText(line(NotifPrefActivity.KEY_SECOND_LINE, NotifPrefActivity.TYPE_ARTIST))
                .setSubText(audio?.album)
                .setLargeIcon(cover)
                .setShowWhen(false)
                .setOngoing(playing)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), PENDING_FLAGS))
                .setDeleteIntent(PendingIntent.getBroadcast(this, 0,
                        Intent("air.stellio.player.action.notif_closed").setClass(this, CommonReceiver::class.java), PENDING_FLAGS))
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.notif_previous), pendingAction(ACTION_PREVIOUS, 1))
                .addAction(if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                        getString(if (playing) R.string.notif_pause else R.string.notif_play), pendingAction(ACTION_PLAY, 2))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.notif_next), pendingAction(ACTION_NEXT, 3))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.notif_close), pendingAction(ACTION_CLOSE, 4))
                .setStyle(androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSessionManager.sessionToken)
                        .setShowActionsInCompactView(0, 1, 2)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(pendingAction(ACTION_CLOSE, 4)))
                .build()
    }

    /**
     * While playing the service stays in the foreground. Paused, the notification stays unless the
     * hide_notif setting hides it, and can be swiped away, which notif_closed reports; force posts
     * it even then.
     */
    private fun updateNotification(force: Boolean) {
        val notification = buildNotification()
        if (playState || force) {
            startForeground(NOTIFICATION_ID, notification)
        } else {
            stopForeground(false)
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (notificationVisible && !App.pref.getBoolean("hide_notif", false)) manager.notify(NOTIFICATION_ID, notification)
            else manager.cancel(NOTIFICATION_ID)
        }
    }

    companion object {
        const val SLEEP_TIMER_UNSET = 519815
        const val ACTION_PLAY = "air.stellio.player.action.play"
        const val ACTION_INSTANT_PLAY = "air.stellio.player.action.Instantly.Play"
        const val ACTION_INSTANT_PAUSE = "air.stellio.player.action.Instantly.Pause"
        const val ACTION_NEXT = "air.stellio.player.action.next"
        const val ACTION_PREVIOUS = "air.stellio.player.action.previous"
        const val ACTION_LOAD = "air.stellio.player.action.load"
        const val ACTION_SEEK = "air.stellio.player.action.seekto_cue"
        const val ACTION_SHUFFLE = "air.stellio.player.action.shuffle"
        const val ACTION_LOOP = "air.stellio.player.action.loop"
        const val ACTION_CLOSE = "air.stellio.player.action.close"
        const val ACTION_SETTINGS = "air.stellio.player.action.SettingsChanged"
        const val ACTION_RELOAD = "air.stellio.player.action.reload_track"
        const val KEY_CROSSFADE = "crossfade"
        const val KEY_CROSSFADE_TIME = "crossfade_time"
        const val KEY_FADE_PAUSE = "fade_pause"
        const val KEY_GAPLESS = "gapless"
        private const val KEY_LOOP = "loop_mode"
        private const val KEY_SHUFFLE = "shuffle_save"
        private const val KEY_POSITION = "index_track"
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "playback"
        private val PENDING_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0

        /** The running service, or null while it is not created. */
        var instance: PlayingService? = null
            private set

        fun isRunning(): Boolean = instance != null

        /** The audio engine; Java reads it as PlayingService.Companion.getPlayer(). */
        val player: BassPlayer by lazy { BassPlayer() }

        private var queueList: AbsAudios<*>? = null
        private var savedPosition = -1

        /**
         * The play queue. Until something sets it, it is the saved queue of the active plugin's
         * saved state.
         */
        var audios: AbsAudios<*>
            get() = queueList ?: App.pluginController.createState(AbsState.getActivePluginId()).currentAudioList.also { queueList = it }
            set(value) {
                queueList = value
                instance?.onQueueChanged()
            }

        /** The state of the list that is playing. */
        val state: AbsState<*>
            get() = audios.state

        /** Index of the current track in [audios], saved under "index_track". */
        var currentPosition: Int
            get() {
                if (savedPosition < 0) savedPosition = App.pref.getInt(KEY_POSITION, 0)
                return savedPosition
            }
            set(value) {
                savedPosition = value
                App.pref.edit().putInt(KEY_POSITION, value).apply()
            }

        val currentAudio: AbsAudio?
            get() = audios.getOrNull(currentPosition)

        /** The play state that the service keeps: a pause reads paused while its fade-out still sounds. */
        val isPlaying: Boolean
            get() = instance?.playState == true

        /** True once the current track is opened in the engine. */
        var isPrepared: Boolean = false
            private set

        /** Makes the next load play even when it would otherwise stay paused. */
        var forcePlay: Boolean = false

        /** Set when the user picked the track (queue, media session) rather than the queue moving on. */
        var userInteraction: Boolean = false

        var isShuffleEnabled: Boolean
            get() = App.pref.getBoolean(KEY_SHUFFLE, false)
            private set(value) {
                App.pref.edit().putBoolean(KEY_SHUFFLE, value).apply()
            }

        var loop: Loop
            get() = Loop.valueAt(App.pref.getInt(KEY_LOOP, 0).coerceIn(0, Loop.values().size - 1))
            set(value) {
                App.pref.edit().putInt(KEY_LOOP, value.ordinal).apply()
                instance?.notifyLoopChanged()
            }

        /** Number of finished tracks after which the sleep timer stops playback; SLEEP_TIMER_UNSET when off. */
        var sleepTimerValue: Int = SLEEP_TIMER_UNSET
            set(value) {
                field = value
                queuePosition = 0
            }

        /** Tracks finished since the sleep timer's track limit was set. */
        var queuePosition: Int = 0
            private set

        val random = Random()

        private val crossfadeEnabled: Boolean
            get() = App.pref.getBoolean(KEY_CROSSFADE, false)

        private val gaplessEnabled: Boolean
            get() = App.pref.getBoolean(KEY_GAPLESS, false)

        private val crossfadeMillis: Int
            get() = if (crossfadeEnabled) App.pref.getInt(KEY_CROSSFADE_TIME, 3000) else 0

        /** Seeks within the current track; progress is on the 0..2000 scale of the seek bars. */
        fun seekTo(progress: Int) {
            player.seekByPermille(progress)
        }

        /** Position of the playing track in list, or -1 when the list does not hold it. */
        fun indexOfCurrentTrack(list: AbsAudios<*>): Int =
                if (list === queueList) currentPosition else currentAudio?.let { list.indexOf(it) } ?: -1

        /**
         * Toggles shuffle for the playing list and returns the new queueModified value of its
         * state, whose bit 0 marks a shuffled queue. Shuffling keeps the current track playing.
         */
        fun switchShuffle(queueModified: Int): Int {
            val enable = !isShuffleEnabled
            val result = if (enable) queueModified or 1 else queueModified and 1.inv()
            val list = audios
            val current = currentAudio
            state.queueModified = result
            if (enable) {
                val positions = ArrayList((0 until list.size()).toList())
                positions.shuffle(random)
                val shuffled = list.applyShuffle(positions, true)
                state.saveQueue(shuffled, result)
                queueList = shuffled
            } else {
                val ordered = if (result == 0) state.currentAudioList else list
                queueList = ordered
                currentPosition = current?.let { ordered.indexOf(it) }?.takeIf { it >= 0 } ?: 0
                state.saveState(false)
            }
            isShuffleEnabled = isRepeatMode(result)
            instance?.onQueueChanged()
            instance?.notifyShuffleChanged()
            return result
        }

        /** Steps the repeat mode (widget button) and tells listener about it. */
        fun switchLoop(listener: PlayerListener) {
            loop = loop.defaultNext
            listener.onLoopChanged(loop)
        }

        /** The notification was swiped away; it comes back with the next play. */
        fun setNotificationVisible(visible: Boolean) {
            instance?.let {
                it.notificationVisible = visible
                if (!visible && !isPlaying) it.stopForeground(true)
            }
        }

        /** Whether the lock screen player can be shown on this device. */
        fun isLockScreenAvailable(context: Context): Boolean =
                context.packageManager.resolveActivity(Intent(context, LockScreenActivity::class.java), 0) != null

        /** True without a network connection: then only cached remote tracks can play. */
        fun isOfflineMode(): Boolean {
            val manager = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return manager.activeNetworkInfo?.isConnected != true
        }

        /** Folder where played remote tracks are cached. */
        val cachePath: String
            get() = App.pref.getString("vk_cache_path", null)
                    ?: File(App.instance.getExternalFilesDir(null) ?: App.instance.filesDir, "cache").path

        /** Remote tracks are played from, and saved to, the cache folder. */
        val isPlayFromCache: Boolean
            get() = App.pref.getBoolean("vk_play_from_cache", true)

        /** Encoding of the cached file names (0: plain names). */
        val encodingType: Int
            get() = App.pref.getInt("vk_encoding", 0)

        class Settings {
            /** 0: downloads get tags written into the file. */
            val tagMode: Int
                get() = App.pref.getInt("vk_tag_mode", 0)
        }

        val preferences = Settings()

        /** Whether the cover of audio is missing locally, so it has to be downloaded. */
        fun getUnknownCoverPath(audio: AbsAudio): Boolean = audio.getCoverUrlSync(true).isNullOrEmpty()

        /** Largest cover width, in pixels, that the widgets get. */
        fun maxCoverSize(): Int {
            val metrics = App.instance.resources.displayMetrics
            return Math.min(metrics.widthPixels, metrics.heightPixels) / 2
        }

        /** Widget text in the chosen style and font family. */
        fun styleText(bold: Boolean, italic: Boolean, font: String?, text: CharSequence?): CharSequence {
            val styled = SpannableString(text ?: "")
            val style = (if (bold) Typeface.BOLD else 0) or (if (italic) Typeface.ITALIC else 0)
            if (style != 0) styled.setSpan(StyleSpan(style), 0, styled.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (!font.isNullOrEmpty()) styled.setSpan(TypefaceSpan(font), 0, styled.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            return styled
        }

        /** Additional widget line: prefix, the text put into format (a "%s" pattern) when given, suffix. */
        fun formatAdditionalText(prefix: String?, suffix: String?, format: String?, text: CharSequence?): CharSequence {
            val value = text?.toString() ?: ""
            val body = if (format.isNullOrEmpty()) value else String.format(format, value)
            return (prefix ?: "") + body + (suffix ?: "")
        }
    }
}
