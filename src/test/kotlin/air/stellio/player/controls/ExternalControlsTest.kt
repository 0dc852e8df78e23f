/*
 * Exercises the player from outside its screens under Robolectric: volume keys, shaking, metadata
 * broadcasts to other apps, the lock screen and sharing a file. startService fills
 * PlayingService's static queue with three generated WAV tracks and creates the service. send then
 * feeds it start commands directly and drains the main looper, so the resulting work is done
 * before the assertions. tearDown destroys the service and resets RxJava and the host. Some tests
 * first drain Robolectric's queue of started services or activities, so the next entry read is the
 * one the tested action caused.
 */
package air.stellio.player.controls

import air.stellio.player.Activities.LockScreenActivity
import air.stellio.player.App
import air.stellio.player.Datas.enums.Loop
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Datas.main.LocalAudios
import air.stellio.player.Datas.states.LocalState
import air.stellio.player.Dialogs.ShareDialog
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import air.stellio.player.Tasks.writeWav
import air.stellio.player.host.ExternalAndTagsHost
import air.stellio.player.menu.LocalSection
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.KeyEvent
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.io.File
import java.time.Duration

/** B6, B7, M3, M1: the player driven from outside its screens, and what it tells or hands to other apps. */
@RunWith(RobolectricTestRunner::class)
class ExternalControlsTest {
    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val music get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
    /**
     * Set by startService and destroyed in tearDown; it stays null in tests that start no service.
     */
    private var controller: ServiceController<PlayingService>? = null

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The playback service as the program creates it, with a queue of three WAV files. */
    private fun startService(): PlayingService {
        // io work runs on the calling thread, so loading finishes within send.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // Points the native library folder at an existing directory under the app's data folder.
        app.applicationInfo.nativeLibraryDir = File(app.dataDir, "lib").apply { mkdirs() }.path
        // Tracks t0, t1 and t2 last 5, 6 and 7 seconds.
        val tracks = (0..2).map { LocalAudio("Album", "Artist", "t$it", writeWav(File(music, "t$it.wav"), 5 + it).path) }
        PlayingService.audios = LocalAudios(LocalState(LocalSection.DEFAULT.allSongs()), tracks)
        PlayingService.currentPosition = 0
        PlayingService.loop = Loop.No
        ExternalAndTagsHost.clearEventBus()
        // Only onCreate runs here; commands arrive later through send.
        return Robolectric.buildService(PlayingService::class.java).create().also { controller = it }.get()
    }

    private fun PlayingService.send(action: String, build: Intent.() -> Unit = {}) {
        // Calls onStartCommand directly with start id 1 instead of going through the system.
        onStartCommand(Intent(action).apply(build), 0, 1)
        idle()
    }

    @After
    fun tearDown() {
        controller?.destroy()
        RxJavaPlugins.reset()
        ExternalAndTagsHost.endBoundService()
    }

    @Test
    fun longPressOfTheVolumeKeysSkipsTracksAndAShortPressStepsTheVolume() {
        App.pref.edit().putBoolean("onlongvolume", true).commit()
        val activity = ExternalAndTagsHost.startMainActivity()
        val audio = app.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        // Empties the queue of started services, so the reads below see only what the key presses
        // start.
        while (shadowOf(app).nextStartedService != null) Unit
        // the system's part: a held key repeats with the long-press flag, then is released
        fun press(code: Int, long: Boolean) {
            val t = SystemClock.uptimeMillis()
            // The sequence is key down, then for a long press a repeat carrying FLAG_LONG_PRESS
            // 500 ms later, then key up at 600 ms.
            activity.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))
            if (long) activity.dispatchKeyEvent(KeyEvent(t, t + 500, KeyEvent.ACTION_DOWN, code, 1, 0,
                    KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_LONG_PRESS))
            activity.dispatchKeyEvent(KeyEvent(t, t + 600, KeyEvent.ACTION_UP, code, 0))
            idle()
        }
        press(KeyEvent.KEYCODE_VOLUME_UP, long = true)
        // A long volume-up press starts the service with the next action; a long volume-down press
        // gives previous.
        assertEquals(PlayingService.ACTION_NEXT, shadowOf(app).nextStartedService?.action)
        press(KeyEvent.KEYCODE_VOLUME_DOWN, long = true)
        assertEquals(PlayingService.ACTION_PREVIOUS, shadowOf(app).nextStartedService?.action)
        // The long presses skipped tracks without moving the volume from 5.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // a short press changes the volume on release and skips nothing
        press(KeyEvent.KEYCODE_VOLUME_UP, long = false)
        assertNull(shadowOf(app).nextStartedService)
        // The short press raised the volume by one step, from 5 to 6, and started no service.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // with the setting off the key steps the volume at once, once
        App.pref.edit().putBoolean("onlongvolume", false).commit()
        press(KeyEvent.KEYCODE_VOLUME_DOWN, long = false)
        // With the setting off, one short volume-down press steps once, from 6 to 5.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun shakingThePhoneSkipsToTheNextTrackWhileTheSettingIsOn() {
        val sensors = app.getSystemService(SensorManager::class.java)
        // the host's part: the device has an accelerometer
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        // A non-zero sensitivity makes the service listen to the accelerometer.
        App.pref.edit().putInt("sensor_value", 10).commit()
        val service = startService()
        // Loading track 0 starts playback, which the shake check relies on.
        service.send(PlayingService.ACTION_LOAD) { putExtra("index_track", 0) }
        assertTrue(PlayingService.isPlaying)
        fun shake(vararg xyz: Float) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(xyz).setTimestamp(0).build())
            idle()
        }
        // Advances the main clock by one second before the first reading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shake(0f, 0f, 9.8f)           // at rest
        assertEquals("t0", PlayingService.currentAudio?.title)
        // A reading far from the at-rest value of 9.8 counts as a shake and skips to t1.
        shake(20f, 0f, 20f)
        assertEquals("t1", PlayingService.currentAudio?.title)
        // a second jolt within half a second is the same shake
        shake(0f, 30f, 0f)
        // All events carry timestamp 0 and the clock has not moved, so this jolt changes nothing.
        assertEquals("t1", PlayingService.currentAudio?.title)
        // sensitivity 0 in the settings switches the detector off
        App.pref.edit().putInt("sensor_value", 0).commit()
        // ACTION_SETTINGS with the changed key makes the service read sensor_value again; at 0 it
        // unregisters every listener.
        service.send(PlayingService.ACTION_SETTINGS) { putExtra("Stellio.Key", "sensor_value") }
        assertTrue(shadowOf(sensors).listeners.isEmpty())
    }

    @Test
    fun nowPlayingIsBroadcastToOtherAppsEvenWithoutTheLockScreenSession() {
        // The lock-screen session is off and a pause does not fade, so ACTION_PLAY below pauses at
        // once.
        App.pref.edit().putBoolean("translatelockscreen", false).putBoolean("fade_pause", false).commit()
        val service = startService()
        service.send(PlayingService.ACTION_LOAD) { putExtra("index_track", 1) }
        // The last metachanged broadcast carries the track, album and artist of t1, and the
        // playing flag.
        val meta = shadowOf(app).broadcastIntents.last { it.action == "com.android.music.metachanged" }
        assertEquals(listOf("t1", "Album", "Artist"), listOf("track", "album", "artist").map { meta.getStringExtra(it) })
        assertTrue(meta.getBooleanExtra("playing", false))
        // On a playing track ACTION_PLAY toggles to pause, and playstatechanged reports playing as
        // false.
        service.send(PlayingService.ACTION_PLAY)
        val state = shadowOf(app).broadcastIntents.last { it.action == "com.android.music.playstatechanged" }
        assertFalse(PlayingService.isPlaying)
        assertFalse(state.getBooleanExtra("playing", true))
    }

    @Test
    fun lockScreenShowsAPauseAtOnceAndTheLengthOfEachTrack() {
        val service = startService()      // a pause fades out, as set by default
        service.send(PlayingService.ACTION_LOAD) { putExtra("index_track", 0) }
        val lock = Robolectric.buildActivity(LockScreenActivity::class.java).setup()
        val play = lock.get().findViewById<android.view.View>(R.id.imagePlay)
        // imagePlay is selected while the track plays.
        assertTrue(play.isSelected)
        service.send(PlayingService.ACTION_PLAY)
        // The button becomes unselected right after the pause command, even with the fading pause
        // left on by default.
        assertFalse(play.isSelected)
        service.send(PlayingService.ACTION_NEXT)
        // ACTION_NEXT moves to t1, which is 6 s long and shown as 00:06.
        assertEquals("00:06", lock.get().findViewById<android.widget.TextView>(R.id.textDuration).text.toString())
        lock.destroy()
    }

    @Test
    fun sharingATrackHandsOutAReadableContentUri() {
        // the device's shared storage (Robolectric puts the public Music folder elsewhere)
        val wav = writeWav(File(Environment.getExternalStorageDirectory(), "Music/share/song.wav"), 1)
        val activity = ExternalAndTagsHost.startMainActivity()
        ShareDialog.newInstance(LocalAudio("Album", "Artist", "song", wav.path)).show(activity.supportFragmentManager, "share")
        idle()
        // Drains the started activities, so the next one read is the chooser the click starts.
        while (shadowOf(app).nextStartedActivity != null) Unit
        (activity.supportFragmentManager.findFragmentByTag("share") as ShareDialog).requireView()
                .findViewById<android.view.View>(R.id.linearAudio).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("audio/wav", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The file is handed out through the app's file provider rather than as a file path.
        assertEquals("air.stellio.player.Helpers.GenericFileProvider.all", uri.authority)
        assertTrue(uri.path!!.endsWith("/Music/share/song.wav"))
        // The read grant lets the receiving app open the uri.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // the receiving app reads the file through the provider (the descriptor is left open: closing
        // it under this JVM needs java.io opened to Robolectric)
        val descriptor = app.contentResolver.openFileDescriptor(uri, "r")!!.fileDescriptor
        // The bytes read through the provider must match the file on disk.
        assertArrayEquals(wav.readBytes(), java.io.FileInputStream(descriptor).readBytes())
    }
}
