/*
 * Drives the playback service under Robolectric by calling onStartCommand with the program's
 * action intents. It then checks PlayingService's static state, the player's position and
 * duration, the posted notification, stored counters and sent broadcasts. setUp writes three
 * silent WAV tracks, installs them as the static queue and resets position, loop mode and sleep
 * timer before creating the service, so each test starts from the same queue. tearDown destroys
 * the service and clears the static queue fields. Track ends depend on wall-clock time, so those
 * tests mix real sleeps with draining the paused main looper.
 */
package air.stellio.player.Services

import air.stellio.player.Activities.NotifPrefActivity
import air.stellio.player.App
import air.stellio.player.Datas.enums.Loop
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Datas.main.LocalAudioCue
import air.stellio.player.Datas.main.LocalAudios
import air.stellio.player.Datas.states.LocalState
import air.stellio.player.Datas.v.MessageBundleBuilder
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.PlayLaterAction
import air.stellio.player.PlayNextAction
import air.stellio.player.R
import air.stellio.player.menu.LocalSection
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.session.MediaSession
import android.media.session.MediaSessionManager.RemoteUserInfo
import android.os.Environment
import android.os.Looper
import android.view.KeyEvent
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream

/** The playback service driven by the intents the program sends it, on WAV files the test writes. */
@RunWith(RobolectricTestRunner::class)
class PlayingServiceTest {
    /**
     * Built and created in setUp, destroyed in tearDown; service reads the live instance from it.
     */
    private lateinit var controller: ServiceController<PlayingService>
    private val service get() = controller.get()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Titles t0, t1, t2 with lengths 5, 5 and 1 seconds and album years 2000, 2001, 2002; the
     * short t2 keeps end-of-track waits near one second.
     */
    private lateinit var tracks: List<LocalAudio>

    @Before
    fun setUp() {
        // Work scheduled on the IO scheduler runs at once on the calling thread, so results are in
        // place when send returns; RxJavaPlugins.reset in tearDown undoes this.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // the host's part: the folder of the native libraries the engine loads its plugins from
        app.applicationInfo.nativeLibraryDir = File(app.dataDir, "lib").apply { mkdirs() }.path
        // pause and seek at once, not by a volume slide
        App.pref.edit().clear().putBoolean("fade_pause", false).putBoolean("scrobble", true).commit()
        // The prefs were just cleared with commit, and fade_pause and scrobble are the only keys
        // set for every test; tests that need others add them before loading a track.
        val music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).apply { mkdirs() }
        tracks = listOf(5, 5, 1).mapIndexed { i, seconds ->
            val file = writeWav(File(music, "t$i.wav"), seconds)
            LocalAudio("Album", "Artist", "t$i", file.path, albumYear = 2000 + i)
        }
        // These fields are static and outlive a test, so each one is reset here before the service
        // is created.
        PlayingService.audios = LocalAudios(LocalState(LocalSection.DEFAULT.allSongs()), tracks)
        PlayingService.currentPosition = 0
        PlayingService.loop = Loop.No
        PlayingService.sleepTimerValue = PlayingService.SLEEP_TIMER_UNSET
        controller = Robolectric.buildService(PlayingService::class.java).create()
    }

    @After
    fun tearDown() {
        // Guarded because a failure in setUp can leave the lateinit controller unassigned, and
        // reading it would then throw.
        if (::controller.isInitialized) controller.destroy()
        RxJavaPlugins.reset()
        // later test classes start with no queue, as a fresh process does
        for ((name, value) in listOf("queueList" to null, "savedPosition" to -1)) {
            // The fields are found by name and set with a null receiver, which works only while
            // they stay static; renaming either one makes getDeclaredField throw
            // NoSuchFieldException.
            PlayingService::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
    }

    /**
     * Writes a 44-byte PCM header and then silent samples, mono, 8000 Hz, 16 bits; for 5 seconds
     * data is 8000 * 2 * 5 = 80000 bytes.
     */
    private fun writeWav(file: File, seconds: Int): File {
        val rate = 8000
        val data = rate * 2 * seconds
        DataOutputStream(FileOutputStream(file)).use { out ->
            fun le32(v: Int) = out.writeInt(Integer.reverseBytes(v))
            // DataOutputStream writes big-endian, so both helpers reverse the bytes first to give
            // the little-endian fields WAV needs.
            fun le16(v: Int) = out.writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
            // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the
            // data, 80036 for a 5-second file.
            out.writeBytes("RIFF"); le32(36 + data); out.writeBytes("WAVEfmt ")
            // The fmt chunk is 16 bytes: format 1 (PCM), 1 channel, the sample rate, a byte rate
            // of rate * 2, a block align of 2 and 16 bits per sample.
            le32(16); le16(1); le16(1); le32(rate); le32(rate * 2); le16(2); le16(16)
            out.writeBytes("data"); le32(data)
            out.write(ByteArray(data))
        }
        return file
    }

    /**
     * Calls onStartCommand directly with flags 0 and start id 1 instead of startService, then
     * drains the main looper so work the action posted has run before the test asserts.
     */
    private fun send(action: String, build: Intent.() -> Unit = {}) {
        service.onStartCommand(Intent(action).apply(build), 0, 1)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Null when the service has no current track.
     */
    private val current get() = PlayingService.currentAudio?.title

    /** Waits on the wall clock of the BASS stand-in until the playing track has ended. */
    private fun awaitEnd() {
        // Stops waiting once the channel is replaced, stops playing, or five seconds have passed;
        // the channel is captured first so a new one counts as the end.
        val deadline = System.currentTimeMillis() + 5000
        val channel = PlayingService.player.currentChannel
        while (System.currentTimeMillis() < deadline && PlayingService.player.currentChannel === channel && channel?.isPlaying == true) {
            Thread.sleep(50)
            idle()
        }
        // A last short sleep and drain let the end-of-track handling posted to the main looper
        // finish.
        Thread.sleep(100)
        idle()
    }

    @Test
    fun playsQueueThroughServiceActions() {
        send(PlayingService.ACTION_LOAD) { putExtra("index_track", 1) }
        assertTrue(PlayingService.isPlaying)
        assertEquals("t1", current)
        // t1 was written with 5 seconds of samples, so this checks the engine read the WAV header.
        assertEquals(5, PlayingService.player.duration)
        send(PlayingService.ACTION_SEEK) { putExtra("seekto", 3) }
        assertEquals(3, PlayingService.player.position)
        // With fade_pause off, PLAY toggles a playing track straight to paused.
        send(PlayingService.ACTION_PLAY)
        assertFalse(PlayingService.isPlaying)
        send(PlayingService.ACTION_NEXT)
        assertEquals("t2", current)
        assertTrue(PlayingService.isPlaying)
        send(PlayingService.ACTION_PREVIOUS)
        assertEquals("t1", current)
        // Shuffling reorders the queue but keeps t1 current, so the queue is compared as a set.
        send(PlayingService.ACTION_SHUFFLE)
        assertTrue(PlayingService.isShuffleEnabled)
        assertEquals("t1", current)
        assertEquals(tracks.toSet(), PlayingService.audios.items.toSet())
        // The loop mode travels as the enum's ordinal.
        send(PlayingService.ACTION_LOOP) { putExtra("loop_extra_enum", Loop.List.ordinal) }
        assertEquals(Loop.List, PlayingService.loop)
        send(PlayingService.ACTION_CLOSE)
        assertFalse(PlayingService.isPlaying)
    }

    @Test
    fun notificationShowsAPauseAtOnceWithTheChosenLines() {
        // These are written after setUp, so the SETTINGS action below tells the running service to
        // reread fade_pause.
        App.pref.edit().putBoolean("fade_pause", true).putInt(NotifPrefActivity.KEY_FIRST_LINE, NotifPrefActivity.TYPE_POSITION)
                .putInt(NotifPrefActivity.KEY_SECOND_LINE, NotifPrefActivity.TYPE_YEAR).commit()
        send(PlayingService.ACTION_SETTINGS) { putExtra("Stellio.Key", "fade_pause") }
        send(PlayingService.ACTION_LOAD) { putExtra("index_track", 1) }
        send(PlayingService.ACTION_PLAY)     // pauses while the volume still fades out
        // actions[1] is the play/pause button, whose title shows the action it will perform next.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals(app.getString(R.string.notif_play), shown.actions[1].title)
        // A paused notification is not ongoing.
        assertEquals(0, shown.flags and Notification.FLAG_ONGOING_EVENT)
        // TYPE_POSITION gives the one-based position over the queue size, 2/3 for t1, and
        // TYPE_YEAR gives t1's album year 2000 + 1.
        assertEquals(listOf("2/3", "2001"), listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { shown.extras.getCharSequence(it).toString() })
        send(PlayingService.ACTION_PLAY)     // plays again though the fade-out has not ended
        assertTrue(PlayingService.isPlaying)
        assertEquals(app.getString(R.string.notif_pause), shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1).actions[1].title)
    }

    @Test
    fun pausedNotificationIsHiddenWhenSetSo() {
        // The notification with id 1 must be gone entirely after the pause, not just updated.
        App.pref.edit().putBoolean("hide_notif", true).commit()
        send(PlayingService.ACTION_LOAD) { putExtra("index_track", 0) }
        send(PlayingService.ACTION_PLAY)
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1))
    }

    @Test
    fun speedSetInTheEqualizerPlaysTheNextTrackFaster() {
        // After 1.5 seconds of real time the position must already be at least 2 seconds, so
        // playback runs faster than real time.
        App.pref.edit().putInt("equal21", 200).commit()
        send(PlayingService.ACTION_LOAD) { putExtra("index_track", 0) }
        Thread.sleep(1500)
        assertTrue(PlayingService.player.position >= 2)
    }

    @Test
    fun countsTracksPlayedAndSecondsListenedForTheMenu() {
        send(PlayingService.ACTION_LOAD) { putExtra("index_track", 0) }
        // Advances the main looper's clock by 2.5 seconds so the service's timed callbacks run;
        // the pause that follows comes before the stored totals are read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2500))
        send(PlayingService.ACTION_PLAY)
        assertEquals(listOf(1L, 2L), listOf("songs_played", "songs_seconds_played").map { App.pref.getLong(it, 0) })
    }

    @Test
    fun previousRestartsTrackPastThreeSecondsElseGoesBackAndWraps() {
        // Seeking to 4 puts the position past three seconds, so the first PREVIOUS restarts t1 at
        // 0 instead of leaving it.
        send(PlayingService.ACTION_LOAD) { putExtra("index_track", 1) }
        send(PlayingService.ACTION_SEEK) { putExtra("seekto", 4) }
        send(PlayingService.ACTION_PREVIOUS)
        assertEquals("t1", current)
        assertEquals(0, PlayingService.player.position)
        // At position 0 PREVIOUS moves back to t0, and from t0, the first track, it wraps to t2.
        send(PlayingService.ACTION_PREVIOUS)
        assertEquals("t0", current)
        send(PlayingService.ACTION_PREVIOUS)
        assertEquals("t2", current)
        // a user's next at the end of the list wraps and plays
        send(PlayingService.ACTION_NEXT)
        assertEquals("t0", current)
        assertTrue(PlayingService.isPlaying)
    }

    @Test
    fun endOfQueueFollowsLoopMode() {
        // t2 lasts one second, so each awaitEnd returns soon after the track ends.
        send(PlayingService.ACTION_LOAD) { putExtra("index_track", 2) }
        awaitEnd()
        // no repeat: back to the first track, stopped
        assertEquals("t0", current)
        assertFalse(PlayingService.isPlaying)

        // Loop.Track replays t2 after its end.
        PlayingService.loop = Loop.Track
        send(PlayingService.ACTION_LOAD) { putExtra("index_track", 2) }
        awaitEnd()
        assertEquals("t2", current)
        assertTrue(PlayingService.isPlaying)

        // No reload here: t2 is still playing from the Track case, so its next end shows the List
        // behaviour, wrapping to t0 and playing.
        PlayingService.loop = Loop.List
        awaitEnd()
        assertEquals("t0", current)
        assertTrue(PlayingService.isPlaying)
    }

    @Test
    fun nextListModesGoOnWithTheNextFolder() {
        val music = File(tracks[0].filePath!!).parentFile
        // Folders A and B each hold one 1-second track, so the first folder's list ends after a.
        val files = listOf("A", "B").map { writeWav(File(music, "$it/${it.lowercase()}.wav").apply { parentFile.mkdirs() }, 1) }
        val folders = HashSet<String>()
        for (f in files) {
            // Each track and its parent folders go into the playlist database so the folders
            // section can list A and B.
            playlistDB.insertTrack(f.path, f.parent, "Album", "Artist", null, f.nameWithoutExtension, 1, 0, 0, 0)
            playlistDB.addParentFolders(f.parent, folders)
        }
        playlistDB.insertFolders(folders)
        val state = LocalState(LocalSection.folders, path = files[0].parent)
        // The state is saved before its list becomes the queue, and NextList then finds the folder
        // after A from it.
        state.saveState(true)
        PlayingService.audios = state.currentAudioList
        PlayingService.loop = Loop.NextList
        send(PlayingService.ACTION_LOAD) { putExtra("index_track", 0) }
        assertEquals("a", current)
        // NEXT at the end of folder A's one-track list moves on to folder B.
        send(PlayingService.ACTION_NEXT)
        assertEquals("b", current)
        assertTrue(PlayingService.isPlaying)
        // NextStop stops where the folders wrap round
        PlayingService.loop = Loop.NextStop
        // From B, the last folder, NEXT would wrap round, so under NextStop playback stops with b
        // still current.
        send(PlayingService.ACTION_NEXT)
        assertEquals("b", current)
        assertFalse(PlayingService.isPlaying)
    }

    @Test
    fun nextListGoesOnWithTheNextAlbum() {
        val music = File(tracks[0].filePath!!).parentFile
        // the two albums that sort last
        for (album in listOf("ZzA", "ZzB")) {
            val f = writeWav(File(music, "$album.wav"), 1)
            // Titles are the lowercased album names, so the assertion below expects zzb.
            playlistDB.insertTrack(f.path, f.parent, album, "Artist", null, album.lowercase(), 1, 0, 0, 0)
        }
        // the state AlbumFragment.createStateFor gives a tapped album
        val state = LocalState(LocalSection.DEFAULT.album(), title = "ZzA", path = "Artist", addValue = 0)
        state.saveState(true)
        PlayingService.audios = state.currentAudioList
        PlayingService.loop = Loop.NextList
        send(PlayingService.ACTION_LOAD) { putExtra("index_track", 0) }
        // ZzA holds one track, so NEXT leaves it for the next album, ZzB.
        send(PlayingService.ACTION_NEXT)
        assertEquals("zzb", current)
    }

    @Test
    fun mediaButtonsControlTheService() {
        send(PlayingService.ACTION_LOAD) { putExtra("index_track", 0) }
        // the system's part: the key reaches the service's media session
        val manager = PlayingService::class.java.getDeclaredField("mediaSessionManager").apply { isAccessible = true }
                .get(service) as MediaSessionManager
        // Two levels of the app's session wrapper are unwrapped to reach the framework
        // MediaSession the keys are dispatched to.
        val session = manager.mediaSession.mediaSession as MediaSession
        // dispatchMediaButton is not public, so it is looked up by its parameter types and made
        // accessible; the key comes from package android with pid and uid 0.
        val dispatch = MediaSession::class.java.getDeclaredMethod("dispatchMediaButton", RemoteUserInfo::class.java, Intent::class.java)
                .apply { isAccessible = true }
        fun press(code: Int) {
            // Only ACTION_DOWN events are sent.
            dispatch.invoke(session, RemoteUserInfo("android", 0, 0),
                    Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, code)))
            idle()
        }
        press(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertEquals("t1", current)
        press(KeyEvent.KEYCODE_MEDIA_PAUSE)
        // The looper is advanced a second so delayed work started by the key has run before the
        // state is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertFalse(PlayingService.isPlaying)
        // INSTANT_PLAY resumes the paused track.
        send(PlayingService.ACTION_INSTANT_PLAY)
        assertTrue(PlayingService.isPlaying)
        // two presses of the headset button within the delay skip to the next track
        press(KeyEvent.KEYCODE_HEADSETHOOK)
        press(KeyEvent.KEYCODE_HEADSETHOOK)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals("t2", current)
        assertTrue(PlayingService.isPlaying)
    }

    @Test
    fun playNextAndLaterEditTheQueueAroundTheCurrentTrack() {
        // t1 is current at index 1 when the two actions edit the queue.
        send(PlayingService.ACTION_LOAD) { putExtra("index_track", 1) }
        val queue = PlayingService.audios
        val extra = LocalAudio("Album", "Artist", "x", tracks[0].filePath!!)
        val later = LocalAudio("Album", "Artist", "y", tracks[0].filePath!!)
        PlayNextAction(listOf(extra)).invoke(queue)
        // PlayNextAction inserts x right after the current t1, while PlayLaterAction appends y at
        // the end.
        PlayLaterAction(listOf(later)).invoke(queue)
        assertEquals(listOf("t0", "t1", "x", "t2", "y"), queue.items.map { it.title })
        send(PlayingService.ACTION_NEXT)
        assertEquals("x", current)
        // removing a track before the current one keeps the same track current
        queue.removeAt(0)
        assertEquals("x", current)
        // From t1, x, t2, y, moving index 1 to 3 takes x to the end.
        queue.moveItem(1, 3, false)
        assertEquals(listOf("t1", "t2", "y", "x"), queue.items.map { it.title })
    }

    @Test
    fun aCuePartEndsAtItsLengthAndTheNextPartPlays() {
        val file = tracks[0].filePath!!
        // Both parts share t0's 5-second file, covering seconds 0 to 1 and 1 to 5; each gets end -
        // start, start, end and the number i + 1.
        val parts = listOf(0 to 1, 1 to 5).mapIndexed { i, (start, end) ->
            LocalAudioCue("Album", "Artist", "part$i", file, 0, null, end - start, 0, 0, start, end, i + 1)
        }
        PlayingService.audios = LocalAudios(LocalState(LocalSection.DEFAULT.allSongs()), parts)
        send(PlayingService.ACTION_LOAD) { putExtra("index_track", 0) }
        // the part's second ends long before the file's five
        val deadline = System.currentTimeMillis() + 3000
        while (current == "part0" && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            idle()
        }
        assertEquals("part1", current)
        assertTrue(PlayingService.isPlaying)
    }

    @Test
    fun sleepTimerStopsAfterTheTrackCount() {
        var slept = false
        // An anonymous object with a @Subscribe method receives the MessageBundleBuilder events
        // the service posts on the default EventBus.
        val subscriber = object {
            @Subscribe
            fun onMessage(event: MessageBundleBuilder) {
                if (event.message == "air.stellio.player.action.sleep") slept = true
            }
        }
        EventBus.getDefault().register(subscriber)
        try {
            // A value of 1 here stops after one track ends, with the one-second t2.
            PlayingService.sleepTimerValue = 1
            send(PlayingService.ACTION_LOAD) { putExtra("index_track", 2) }
            awaitEnd()
            assertTrue(slept)
            assertFalse(PlayingService.isPlaying)
            // The service resets the timer once it fires.
            assertEquals(PlayingService.SLEEP_TIMER_UNSET, PlayingService.sleepTimerValue)
        } finally {
            // EventBus.getDefault is shared by the whole process, so the subscriber is
            // unregistered even when an assertion fails.
            EventBus.getDefault().unregister(subscriber)
        }
        // the minutes countdown ends with the same message
        send(PlayingService.ACTION_LOAD) { putExtra("index_track", 0) }
        assertTrue(PlayingService.isPlaying)
        // Posting the message directly has the same effect as the minutes countdown ending.
        EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.sleep"))
        idle()
        assertFalse(PlayingService.isPlaying)
    }

    @Test
    fun scrobblerBroadcastsPlayState() {
        send(PlayingService.ACTION_LOAD) { putExtra("index_track", 0) }
        // Load starts t0, the first PLAY pauses it, the second resumes it.
        send(PlayingService.ACTION_PLAY)
        send(PlayingService.ACTION_PLAY)
        val sent = shadowOf(app).broadcastIntents.filter { it.action == "net.jjc1138.android.scrobbler.action.MUSIC_STATUS" }
        // Only the last three status broadcasts are compared, since broadcasts sent earlier in the
        // run stay on the list; secs is t0's 5-second length.
        assertEquals(listOf(true, false, true), sent.takeLast(3).map { it.getBooleanExtra("playing", false) })
        assertEquals("t0", sent.last().getStringExtra("track"))
        assertEquals(5, sent.last().getIntExtra("secs", 0))
        // started, paused, resumed
        assertEquals(listOf(0, 2, 1), shadowOf(app).broadcastIntents.filter { it.action == "com.adam.aslfms.notify.playstatechanged" }
                .takeLast(3).map { it.getIntExtra("state", -1) })
        // switched off in the settings, nothing more is sent
        send(PlayingService.ACTION_SETTINGS) { putExtra("Stellio.Key", "scrobble"); putExtra("Stellio.SettingsValue", false) }
        // Only broadcasts sent after this count are checked, so those from before the setting
        // changed are ignored.
        val count = shadowOf(app).broadcastIntents.size
        send(PlayingService.ACTION_PLAY)
        assertTrue(shadowOf(app).broadcastIntents.drop(count).none { it.action == "net.jjc1138.android.scrobbler.action.MUSIC_STATUS" })
    }
}
