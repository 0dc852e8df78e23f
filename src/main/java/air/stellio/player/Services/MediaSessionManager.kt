/*
 * Keeps a MediaSessionCompat in step with PlayingService and turns session callbacks and hardware
 * media keys back into service actions. Player events arrive through the PlayerListener overrides,
 * which push metadata, repeat mode, shuffle mode and playback state into the session mostly only
 * while translateLockscreen is true, and which also send play-state and meta-changed broadcasts
 * regardless of it. Incoming transport commands become Intents run through service.startAction.
 * The queue is built by QueueBuilder with each track's list position as queue id and its coverPath
 * as media id, which onSkipToQueueItem and onPlayFromMediaId rely on to map back to an index.
 * onDestroy releases the session and must be the last call.
 */
package air.stellio.player.Services

import air.stellio.player.App
import air.stellio.player.Datas.enums.Loop
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.main.AbsAudios
import air.stellio.player.Fragments.equalizer.EqualizerEffSecondFragment
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.Services.PlayerListener
import air.stellio.player.Utils.ColorUtils
import air.stellio.player.Utils.printDebug
import air.stellio.player.Utils.reportOrPrint
import air.stellio.player.Utils.MediaUtils
import air.stellio.player.Utils.albumOrUnknown
import air.stellio.player.Utils.io
import air.stellio.player.Utils.artistOrUnknown
import air.stellio.player.Utils.genreOrUnknown
import air.stellio.player.menu.AudioList

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent

import androidx.media.session.MediaButtonReceiver

import com.track.metadata.METADATA_TRACK

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.util.ArrayList
import java.util.concurrent.Callable

// Bridges the service with the platform MediaSession to keep track+state in sync.
// Also exposes a MediaSessionCompat.Token for clients.
class MediaSessionManager(val service: PlayingService) : PlayerListener() {

    /**
     * Created once in init and released in onDestroy; every other method assumes the session is
     * still live.
     */
    val mediaSession: MediaSessionCompat
    /**
     * Subscription of the latest queue build. setQueue disposes it before starting a new one, so
     * an older, slower build cannot overwrite a newer queue.
     */
    private var disposable: Disposable? = null
    /**
     * Reused for every state push: actions are set once in init, and each updatePlaybackState call
     * only replaces state, position and speed.
     */
    private val playbackStateBuilder = PlaybackStateCompat.Builder()
    /**
     * Window in milliseconds within which another play/pause key press counts as part of the same
     * multi-click.
     */
    private val longPressDelay = 400L
    /**
     * Presses seen in the current multi-click window, 0 to 2. It is reset to 0 only when a
     * scheduled action runs or on the third press.
     */
    private var pendingActionCount = 0

    /**
     * Read from preferences at construction and changed only through setLockScreenEnabled. While
     * it is false, metadata and playback state are not pushed to the session.
     */
    private var translateLockscreen: Boolean = App.pref.getBoolean("translatelockscreen", true)

    val sessionToken: MediaSessionCompat.Token get() = mediaSession.sessionToken

    init {
        // Set once here; updatePlaybackState never changes the actions, so every published state
        // advertises the same set.
        playbackStateBuilder.setActions(2365303L)

        val mediaButtonReceiver = ComponentName(service, MediaButtonReceiver::class.java)
        val mediaButtonReceiverIntent = Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(mediaButtonReceiver)
        // Immutable, request code 0; this same PendingIntent is passed to the session constructor
        // and to setMediaButtonReceiver.
        val pending = PendingIntent.getBroadcast(service, 0, mediaButtonReceiverIntent, PendingIntent.FLAG_IMMUTABLE)
        mediaSession = MediaSessionCompat(service, "StellioServiceTag", mediaButtonReceiver, pending).apply {
            setMediaButtonReceiver(pending)
            setSessionActivity(PendingIntent.getActivity(service, 469, Intent(service, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            // Both flags make transport commands and media buttons arrive through the callback
            // below.
            setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS or MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS)
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
                    // Keys that handleMediaKey consumes stop here. Anything it returns false for,
                    // such as key-up events, keys during a call or unknown codes, goes to the
                    // default handling.
                    return handleMediaKey(mediaButtonEvent) || super.onMediaButtonEvent(mediaButtonEvent)
                }

                // Each transport callback forwards to service.startAction with an Intent whose
                // action equals the passed action string, and with false as the second argument.
                override fun onSkipToNext() {
                    AppLogger.logDebug("mediaSession: onSkipToNext")
                    val intent = Intent("air.stellio.player.action.next")
                    service.startAction("air.stellio.player.action.next", false, intent)
                }

                override fun onSkipToPrevious() {
                    AppLogger.logDebug("mediaSession: onSkipToPrevious")
                    val intent = Intent("air.stellio.player.action.previous")
                    service.startAction("air.stellio.player.action.previous", false, intent)
                }

                override fun onStop() {
                    val intent = Intent("air.stellio.player.action.close")
                    service.startAction("air.stellio.player.action.close", false, intent)
                }

                override fun onPause() {
                    AppLogger.logDebug("mediaSession: onPause")
                    val intent = Intent("air.stellio.player.action.Instantly.Pause")
                    service.startAction("air.stellio.player.action.Instantly.Pause", false, intent)
                }

                override fun onPlay() {
                    val intent = Intent("air.stellio.player.action.Instantly.Play")
                    service.startAction("air.stellio.player.action.Instantly.Play", false, intent)
                }

                override fun onSeekTo(pos: Long) {
                    val intent = Intent("air.stellio.player.action.seekto_cue")
                    // Session positions are milliseconds, while the service extra is whole
                    // seconds, truncated: 12345 ms becomes 12.345f, then 12.
                    intent.putExtra("seekto", (pos / 1000f).toInt())
                    service.startAction("air.stellio.player.action.seekto_cue", false, intent)
                }

                override fun onSetShuffleMode(shuffleMode: Int) {
                    // INVALID is ignored; any other mode except NONE means shuffle is wanted.
                    if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_INVALID) return

                    // the toggle is requested only when the wanted mode differs from the current one
                    val isShuffleEnabled = shuffleMode != PlaybackStateCompat.SHUFFLE_MODE_NONE
                    val intent = Intent("air.stellio.player.action.shuffle")
                    // Example: ALL requested while shuffle is off gives true xor false = true, a
                    // toggle. ALL while already on gives false, so the action still runs but asks
                    // for no toggle.
                    intent.putExtra("shuffle_toggle", isShuffleEnabled xor PlayingService.isShuffleEnabled)
                    service.startAction("air.stellio.player.action.shuffle", false, intent)
                }

                // Fast-forward and rewind session commands are accepted and do nothing; the
                // matching hardware keys map to next and previous in handleMediaKey instead.
                override fun onFastForward() {}

                override fun onRewind() {}

                // Values 100 and 101 must stay in step with the reverse mapping in onLoopChanged.
                // They are honoured only when Loop.isPlayingLoopable, otherwise they fall back to
                // Loop.No.
                override fun onSetRepeatMode(repeatMode: Int) {
                    val loop = when (repeatMode) {
                        // REPEAT_MODE_GROUP is folded into Loop.List, so a later onLoopChanged
                        // reports it back as REPEAT_MODE_ALL.
                        PlaybackStateCompat.REPEAT_MODE_ALL, PlaybackStateCompat.REPEAT_MODE_GROUP ->
                            Loop.List
                        PlaybackStateCompat.REPEAT_MODE_ONE ->
                            Loop.Track
                        else ->
                            if (!Loop.isPlayingLoopable) {
                                Loop.No
                            } else {
                                when (repeatMode) {
                                    100 -> Loop.NextStop
                                    101 -> Loop.NextList
                                    else -> Loop.No
                                }
                            }
                    }
                    val intent = Intent("air.stellio.player.action.loop")
                    // The service receives the enum ordinal, so the declaration order of Loop is
                    // part of this contract.
                    intent.putExtra("loop_extra_enum", loop.ordinal)
                    service.startAction("air.stellio.player.action.loop", false, intent)
                }

                override fun onPlayFromMediaId(trackMediaId: String?, extras: Bundle?) {
                    // Does nothing when PlayingService.audios is not an AudioList.
                    getQueueItems()?.let { queueItems ->
                        var index = -1

                        for ((queueIndex, item) in queueItems.withIndex()) {
                            // Media ids are the tracks' coverPath values, the same ones written by
                            // onTrackStarted and QueueBuilder. The first match wins, and no match
                            // leaves -1, which sendLoadAction ignores.
                            if (item.coverPath == trackMediaId) {
                                index = queueIndex
                                break
                            }
                        }

                        sendLoadAction(index)
                    }
                }

                override fun onSkipToQueueItem(pos: Long) {
                    getQueueItems()?.let { queueItems ->
                        val index = pos.toInt()
                        val queueSize = queueItems.size
                        // Queue ids are list positions, so the id is used directly as an index.
                        // Ids outside 0 until the current item count are dropped, e.g. 5 with five
                        // items.
                        if (index >= 0 && queueSize > index) {
                            sendLoadAction(index)
                        }
                    }
                }

                private fun sendLoadAction(pos: Int) {
                    if (pos != -1) {
                        // Marks the load as user-initiated before asking the service to load the
                        // track at pos.
                        PlayingService.userInteraction = true

                        val intent = Intent("air.stellio.player.action.load")
                        intent.putExtra("index_track", pos)
                        service.startAction("air.stellio.player.action.load", false, intent)
                    }
                }

                fun getQueueItems(): List<AbsAudio>? = (PlayingService.audios as? AudioList<*>)?.items
            })
        }

        // Publishes an initial state from the service's playing flag. With secondary false, this
        // can activate the session but never deactivate it.
        applyPlayState(PlayingService.isPlaying, false)
    }

    override fun onDestroy() {
        // The queue build is disposed first so a late result is not delivered to the released
        // session; then the session is deactivated and released.
        disposable?.dispose()
        mediaSession.setActive(false)
        mediaSession.release()
    }

    override fun onAudioMissing(audioDoesntExist: Boolean) {
        // Only a missing file counts here. The state becomes paused, and because secondary is
        // false an active session stays active.
        if (audioDoesntExist) {
            applyPlayState(false, false)
        }
    }

    fun setLockScreenEnabled(state: Boolean) {
        translateLockscreen = state
        // Disabling deactivates at once. Enabling does not reactivate; that waits for the next
        // track start, or for applyPlayState while playing.
        if (!translateLockscreen) {
            mediaSession.setActive(false)
        }
    }

    fun setQueue(audios: AbsAudios<*>) {
        disposable?.dispose()
        // A build that throws, such as for audios that are not an AudioList, is only logged by
        // ErrorLogger and leaves the session's previous queue in place.
        disposable = Observable.fromCallable(QueueBuilder(audios))
                .io()
                .subscribe(Consumer<List<MediaSessionCompat.QueueItem>> {
                    mediaSession.setQueue(it)
                }, ErrorLogger)
    }

    fun schedulePlayUpdate(isPlaying: Boolean = PlayingService.isPlaying, delay: Long = 100L) {
        // isPlaying is captured when this is called, not when the runnable runs. The flag is
        // checked here and again inside updatePlaybackState.
        if (translateLockscreen) {
            App.handler.postDelayed(object : Runnable {
                override fun run() {
                    updatePlaybackState(isPlaying)
                }
            }, delay)
        }
    }

    override fun onLoopChanged(loop: Loop) {
        // Inverse of onSetRepeatMode: anything other than List, Track, NextStop and NextList is
        // reported as REPEAT_MODE_NONE.
        val repeatMode = when (loop) {
            Loop.List -> PlaybackStateCompat.REPEAT_MODE_ALL
            Loop.Track -> PlaybackStateCompat.REPEAT_MODE_ONE
            Loop.NextStop -> 100
            Loop.NextList -> 101
            else -> PlaybackStateCompat.REPEAT_MODE_NONE
        }
        try {
            // An IllegalStateException from the session is swallowed, leaving the mode unchanged
            // instead of failing the listener call.
            mediaSession.setRepeatMode(repeatMode)
        } catch (ignored: IllegalStateException) {

        }
    }

    override fun onShuffleChanged(active: Boolean) {
        try {
            // 1 and 0 are SHUFFLE_MODE_ALL and SHUFFLE_MODE_NONE, the values that onSetShuffleMode
            // reads back.
            mediaSession.setShuffleMode(if (active) 1 else 0)
        } catch (ignored: IllegalStateException) {

        }
    }

    override fun onPlayingChanged(isPlaying: Boolean, audio: AbsAudio?, switchedState: Boolean) {
        if (translateLockscreen) {
            // switchedState becomes applyPlayState's secondary flag; this is the only path in this
            // class that lets a pause deactivate the session.
            applyPlayState(isPlaying, switchedState)
        }
        // Sent even when lock screen publishing is off.
        sendPlayStateBroadcast(isPlaying)
    }

    override fun onTrackStarted(track: AbsAudio, index: Int, isPlaying: Boolean, allCount: Int, cover: Bitmap?, coverUrl: String?, coverColors: ColorUtils.CoverColors?) {

        // Broadcast whether or not translateLockscreen is set.
        broadcastMetaChanged(track)

        if (translateLockscreen) {
            AppLogger.logDebug("mediaSession: onChangeTrack called first time")
            val metaDataEditor = MediaMetadataCompat.Builder()

            // index is zero-based, so the first track is number 1. Duration is track.length
            // seconds scaled to milliseconds, e.g. 215 becomes 215000.
            metaDataEditor
                    .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, index + 1L)
                    .putLong("android.media.metadata.NUM_TRACKS", allCount.toLong())
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, track.coverPath)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track.artist.artistOrUnknown())
                    .putString(MediaMetadataCompat.METADATA_KEY_GENRE, track.composer.genreOrUnknown())
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, track.length * 1000L)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, track.album.albumOrUnknown())
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.title)

            var coverBitmap: Bitmap? = cover
            var isCoverDefault = false
            // With no cover, a bundled fallback image is decoded, and the extra cover_default key
            // marks it as the default.
            if (coverBitmap == null) {
                coverBitmap = BitmapFactory.decodeResource(service.resources, R.drawable.fallback_cover)
                metaDataEditor.putLong("com.track.metadata.cover_default", METADATA_TRACK.METADATA_VALUE_COVER_DEFAULT)
                isCoverDefault = true
            }

            // A bitmap without a config is published as null instead, and a debug report records
            // whether it was the fallback.
            if (coverBitmap != null && coverBitmap.config == null) {
                coverBitmap = null
                IllegalStateException("mediaSessionReporter: config in bitmap is null, isCoverDefault = " + isCoverDefault).printDebug()
            }
            metaDataEditor.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, coverBitmap)

            try {
                mediaSession.setMetadata(metaDataEditor.build())
            } catch (ignored: IllegalStateException) {
            }

            // Shuffle and repeat are re-sent on every track start, so they stay current even if an
            // earlier push threw and was swallowed.
            onShuffleChanged(PlayingService.isShuffleEnabled)
            onLoopChanged(PlayingService.loop)

            // The session is activated only after the metadata is set, and the state is pushed
            // with position 0 for the new track.
            mediaSession.setActive(true)

            updatePlaybackState(PlayingService.isPlaying, 0)
        }
    }

    override fun onTrackUpdated(audio: AbsAudio, pos: Int, sessionId: Int, playing: Boolean, audioValid: Boolean, cuesheet_used: Boolean) {
        if (translateLockscreen) {
            // Uses secondary false, so a progress update can activate the session but never
            // deactivate it.
            applyPlayState(playing, secondary = false)
        }
    }

    private fun broadcastMetaChanged(track: AbsAudio) {
        val broadcastCmd = Intent("com.android.music.metachanged")

        broadcastCmd.putExtra("track", track.title)
        broadcastCmd.putExtra("album", track.album)
        broadcastCmd.putExtra("artist", track.artist)

        broadcastCmd.putExtra("playing", PlayingService.isPlaying)

        service.sendBroadcast(broadcastCmd)
    }

    /**
     * The default position converts the player's position from seconds to milliseconds, e.g. 42
     * becomes 42000.
     */
    fun updatePlaybackState(isPlaying: Boolean = PlayingService.isPlaying,
                            position: Long = PlayingService.player.position * 1000L) {
        // Nothing is published while lock screen publishing is off, so callers need no check of
        // their own.
        if (!translateLockscreen) return

        val mediaSession = try {
            mediaSession
        } catch (e: IllegalStateException) {
            e.reportOrPrint()
            return
        }
        try {
            // Only PLAYING or PAUSED is ever set. The speed from
            // EqualizerEffSecondFragment.getSpeed() lets session clients advance the position
            // between updates.
            playbackStateBuilder
                    .setState(
                            if (isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED,
                            position,
                            EqualizerEffSecondFragment.getSpeed())
            mediaSession.setPlaybackState(playbackStateBuilder.build())
        } catch (ignored: IllegalStateException) {
        }
    }

    private fun applyPlayState(isPlaying: Boolean, secondary: Boolean) {
        updatePlaybackState(isPlaying)

        // Activation while playing ignores any exception. Deactivation happens only when secondary
        // is true, so a pause from other callers keeps the session active.
        if (isPlaying && !mediaSession.isActive) {
            try {
                mediaSession.setActive(true)
            } catch (e: Exception) {
            }
        } else if (secondary && mediaSession.isActive) {
            mediaSession.setActive(false)
        }
    }

    private fun sendPlayStateBroadcast(isPlaying: Boolean) {
        val broadcastCmd = Intent("com.android.music.playstatechanged")
        broadcastCmd.putExtra("playing", isPlaying)
        service.sendBroadcast(broadcastCmd)
    }

    // logic for hardware keys on single click, and double, and triple click
    fun handleMediaKey(intent: Intent): Boolean {
        val keyEvent = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
        if (keyEvent == null) return false

        AppLogger.logDebug("focus: action in Mreceiver = " + intent.action + " keyCode " + keyEvent.keyCode + " action " +
                keyEvent.action + " isLongPress " + keyEvent.isLongPress + " repeat count" + keyEvent.repeatCount +
                " timeDown " + keyEvent.downTime + " eventTIme " + keyEvent.eventTime)

        // Only key-down events act, so each press triggers once. During a call, every key is left
        // to the default handling.
        if (keyEvent.action != KeyEvent.ACTION_DOWN || MediaUtils.isInCall(App.instance)) {
            return false
        }

        // Play/pause-style keys, play, pause and close return from inside the when. Stop, next and
        // previous yield an Intent that is started below, and other codes give null and return
        // false.
        val actionIntent = when (keyEvent.keyCode) {
            KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_RECORD, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                dispatchAction("air.stellio.player.action.play")
                return true
            }
            KeyEvent.KEYCODE_MEDIA_STOP ->
                Intent("air.stellio.player.action.Instantly.Pause")
            KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ->
                Intent("air.stellio.player.action.next")
            KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_REWIND ->
                Intent("air.stellio.player.action.previous")
            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                dispatchAction("air.stellio.player.action.Instantly.Play")
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                dispatchAction("air.stellio.player.action.Instantly.Pause")
                return true
            }
            // Close bypasses startAction and stops playback on the service directly.
            KeyEvent.KEYCODE_MEDIA_CLOSE -> {
                service.stopPlayback()
                return true
            }
            else -> null
        } ?: return false

        service.startAction(actionIntent.action, false, actionIntent)
        return true
    }

    private fun dispatchAction(action: String) {
        // Clears every callback and message on the service handler, which cancels the action an
        // earlier press scheduled. Example: a press at 0 ms queues the action for 400 ms. A press
        // at 200 ms cancels it and queues next for 600 ms. A third press before then cancels that
        // too and starts previous at once.
        service.handler.removeCallbacksAndMessages(null)
        // first press: the requested action
        if (pendingActionCount == 0) {
            pendingActionCount++
            service.handler.postDelayed(object : Runnable {
                override fun run() {
                    val intent = Intent(action)
                    service.startAction(action, false, intent)
                    // Resetting only when the action runs is what lets a press after the window
                    // start over at 0.
                    pendingActionCount = 0
                }
            }, longPressDelay)
        } else if (pendingActionCount == 1) {
            // second press: next track
            pendingActionCount++
            service.handler.postDelayed(object : Runnable {
                override fun run() {
                    val intent = Intent("air.stellio.player.action.next")
                    service.startAction("air.stellio.player.action.next", false, intent)
                    pendingActionCount = 0
                }
            }, longPressDelay)
        } else {
            // third press: previous track
            val intent = Intent("air.stellio.player.action.previous")
            service.startAction("air.stellio.player.action.previous", false, intent)
            pendingActionCount = 0
        }
    }

    private class QueueBuilder(private val audios: AbsAudios<*>) : Callable<List<MediaSessionCompat.QueueItem>> {

        override fun call(): List<MediaSessionCompat.QueueItem> {
            if (audios !is AudioList) {
                throw IllegalStateException("audios are null or not local")
            }
            val mediaTracks = audios.items
            val queue = ArrayList<MediaSessionCompat.QueueItem>()

            val builder = MediaDescriptionCompat.Builder()

            // One builder is reused, and every field, including the icon URI (null when there is
            // no cover), is set on each pass, so nothing carries over from the previous track. The
            // queue id is the list position: the third track gets 2, matching what
            // onSkipToQueueItem expects.
            for ((position, track) in mediaTracks.withIndex()) {
                builder.setTitle(track.title)
                        .setSubtitle(track.artist)
                        .setDescription(track.length.toString())
                        .setMediaId(track.coverPath)

                val coverPath = track.getCoverUrlSync(false)
                val coverUri = if (coverPath != null) Uri.parse(coverPath) else null
                builder.setIconUri(coverUri)

                val mediaDescription = builder.build()

                val queueItem = MediaSessionCompat.QueueItem(mediaDescription, position.toLong())

                queue.add(queueItem)
            }

            return queue
        }
    }

    /**
     * Shared error handler for setQueue: it prints the failure and does not rethrow.
     */
    private object ErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            t.printDebug()
        }
    }
}
