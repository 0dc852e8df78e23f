package air.stellio.player.host

import air.stellio.player.App
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Helpers.PlaylistDB
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.MainActivity
import air.stellio.player.Services.PlayingService
import air.stellio.player.Tasks.writeWav
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import androidx.core.content.FileProvider
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** The host's part before the main screen opens, as RunApp does it, for the controls and tags tests. */
object ExternalAndTagsHost {
    fun startMainActivity(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        app.applicationInfo.nativeLibraryDir = File(app.dataDir, "lib").apply { mkdirs() }.path
        // a new process: FileProvider reads its roots again, for this test's storage folders
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // the system starts the app's content providers with its process; WorkManager's stays set up
        // from an earlier test in this JVM, as in one process
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.filter {
            it.name != "androidx.work.impl.WorkManagerInitializer" || androidx.work.impl.WorkManagerImpl.getInstance() == null
        }?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
        clearEventBus()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** A new process: no screen or service of an earlier test's application is left on the event bus. */
    fun clearEventBus() {
        val bus = EventBus.getDefault()
        val subscribers = EventBus::class.java.getDeclaredField("typesBySubscriber").apply { isAccessible = true }.get(bus) as Map<*, *>
        subscribers.keys.filter { it !== App.instance }.forEach { bus.unregister(it) }
    }

    /** The system ends the playback service that the main screen bound, with the test's process. */
    fun endBoundService() {
        PlayingService.instance?.onDestroy()
        for ((name, value) in listOf("queueList" to null, "savedPosition" to -1)) {
            PlayingService::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
    }

    /** Lets the main looper and the program's worker threads run until the condition holds (at most 5 s). */
    fun waitFor(what: () -> Boolean): Boolean {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return true
            Thread.sleep(25)
        }
        return what()
    }

    /** A tagged two-second WAV file in the Music folder, in the library (320 kbit/s, 2001) as the media scan leaves it. */
    fun libraryTrack(name: String, title: String = "Old", track: Int = 1, album: String = "Album"): LocalAudio {
        val music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
        val wav = writeWav(File(music, "edit/$name.wav"), 2)
        MainActivity.nativeBridge.writeTags(wav.path, title, "Artist", album, "Rock", null, 2001, track)
        playlistDB.insertTrack(wav.path, wav.parent!!, album, "Artist", "Rock", title, 2, 320, 2001, track)
        return PlaylistDB.loadAllTracks().single { it.getUrl() == wav.path }
    }
}
