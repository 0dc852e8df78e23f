package air.stellio.player.host

import air.stellio.player.App
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.MainActivity
import air.stellio.player.Services.PlayingService
import air.stellio.player.Tasks.MediaScanner
import air.stellio.player.Tasks.writeWav
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** The host's part for the library screens (as RunApp does it) and the tagged music they show. */
object LibraryHost {
    val music: File get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)

    /** Storage mounted, native library folder, manifest providers started, media store, permissions. */
    fun start() {
        val app = App.instance
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // as on a device, the Music folder lies in the external storage's root
        ShadowEnvironment.setExternalStorageDirectory(music.parentFile!!.toPath())
        app.applicationInfo.nativeLibraryDir = File(app.dataDir, "lib").apply { mkdirs() }.path
        // a new process: no queue and no WorkManager left from an earlier test's application
        for ((name, value) in listOf("queueList" to null, "savedPosition" to -1))
            PlayingService::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        androidx.work.impl.WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        androidx.work.impl.WorkManagerImpl.setDelegate(null)
        // FileProvider's roots, kept statically, are read again for this storage
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, HostMediaStore(music.apply { mkdirs() })
                .apply { attachInfo(app, ProviderInfo().apply { authority = MediaStore.AUTHORITY }) })
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_MEDIA_AUDIO")
    }

    /** Writes a tagged 6 s WAV under Music/[path]. */
    fun track(path: String, title: String, artist: String, album: String, genre: String, number: Int = 0): File =
            writeWav(File(music, path), 6).also {
                check(MainActivity.nativeBridge.writeTags(it.path, title, artist, album, genre, null, 2001, number))
            }

    /** The full scan of the music folder that reads the tags (genres included). */
    fun scan() {
        App.pref.edit().putStringSet("music_folders", setOf(music.path)).commit()
        if (playlistDB.isAllTracksEmpty)    // an earlier library makes it a full scan, not a media store import
            playlistDB.insertTrack(File(music, "gone.wav").path, music.path, null, null, null, "Gone", 6, 0, 0, 0)
        MediaScanner(true).runScanSafely()
    }

    /** Lets the main thread and the io threads run for a while. */
    fun idle(ms: Long = 600) {
        repeat((ms / 100).toInt()) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
    }

    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotEmpty() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
