/*
 * Picks an image through the covers dialog and checks that it is embedded into the tracks' files,
 * that the bin removes it, and that tracks from two albums both get it. A gallery activity
 * registered with the package manager handles the dialog's pick intent. The test replays its
 * result with a PNG written to public storage. ExternalAndTagsHost supplies the main activity, the
 * library tracks and a waitFor that returns whether the condition was met; results are read back
 * through nativeBridge.readTags.
 */
package air.stellio.player.tags

import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Dialogs.CoversDialog
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.host.ExternalAndTagsHost
import air.stellio.player.host.ExternalAndTagsHost.libraryTrack
import air.stellio.player.host.ExternalAndTagsHost.waitFor
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** D2: a cover picked in the covers dialog is embedded into the tracks' files, and the bin removes it. */
@RunWith(RobolectricTestRunner::class)
class AlbumArtTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The host's bound service is ended after each test.
     */
    @After
    fun tearDown() = ExternalAndTagsHost.endBoundService()

    @Test
    fun aPickedImageIsEmbeddedInTheFileAndTheBinRemovesIt() {
        val app = RuntimeEnvironment.getApplication()
        val activity = ExternalAndTagsHost.startMainActivity()
        val audio = libraryTrack("cover")
        // A 64×64 red PNG in the public Pictures folder. Its length is compared later with the
        // embedded cover's.
        val image = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "cover.png")
        image.parentFile!!.mkdirs()
        image.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it) }
        // the host's part: a gallery app that picks images
        val gallery = ComponentName("com.example.gallery", "com.example.gallery.Pick")
        shadowOf(app.packageManager).addActivityIfNotPresent(gallery)
        shadowOf(app.packageManager).addIntentFilterForActivity(gallery, IntentFilter(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataType("image/*") })

        fun open(vararg audios: LocalAudio): View {
            val dialog = CoversDialog.newInstance(arrayListOf<AbsAudio>(*audios), null, true)
            dialog.show(activity.supportFragmentManager, "covers")
            idle()
            return dialog.requireView()
        }
        fun pick(vararg audios: LocalAudio) {
            open(*audios).findViewById<View>(R.id.buttonFromGallery).performClick()
            // The pick intent is taken from the shadow and answered with RESULT_OK and the image's
            // file URI, as a gallery would.
            val pick = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
            // Tags are written asynchronously, so the test waits until every given track reports a
            // cover.
            assertTrue(waitFor { audios.all { MainActivity.nativeBridge.readTags(it.getUrl())?.coverUri != null } })
        }
        pick(audio)
        // coverUri is a file URI. The embedded copy must be as long as the picked PNG.
        val embedded = File(Uri.parse(MainActivity.nativeBridge.readTags(audio.getUrl())!!.coverUri).path!!)
        assertEquals(image.length(), embedded.length())

        // The trash button in a newly opened dialog removes the cover.
        open(audio).findViewById<View>(R.id.imageTrash).performClick()
        // a read while the file is rewritten finds no tags: wait for the tags without the cover
        assertTrue(waitFor { MainActivity.nativeBridge.readTags(audio.getUrl())?.let { it.coverUri == null && it.title != null } == true })
        // tracks of two albums each get the cover
        pick(audio, libraryTrack("other", album = "Other"))
    }
}
