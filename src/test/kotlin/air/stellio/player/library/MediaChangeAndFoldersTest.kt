/*
 * Covers two features. The first is the background media check: a worker run straight on the test
 * thread finds files newer than the last scan, adds them to the library and posts a notification
 * whose tap plays the recently added list. The second is the folder chooser in the settings,
 * browsed from the storage's root down to a folder that is then saved. Each test starts the host
 * itself and destroys the screen it built at the end.
 */
package air.stellio.player.library

import air.stellio.player.App
import air.stellio.player.AbsMainActivity
import air.stellio.player.Helpers.CheckMediaChangeWorker
import air.stellio.player.Helpers.PlaylistDB
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.Activities.PrefActivity
import air.stellio.player.Dialogs.FoldersChooserDialog
import air.stellio.player.host.LibraryHost.texts
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import air.stellio.player.host.LibraryHost
import android.app.NotificationManager
import android.content.Context
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.Executor

/** C2: new tracks found in the background and told in a notification; C3: the music folders chosen in the settings. */
@RunWith(RobolectricTestRunner::class)
class MediaChangeAndFoldersTest {

    /** The worker as WorkManager runs it, on the calling thread. */
    private fun runWorker(): ListenableWorker.Result {
        // Runs every task on the caller's thread, so neither the background executor nor the task
        // executor moves work to another thread.
        val direct = Executor { it.run() }
        // A random id, no input data, the "media_observer" tag and a run attempt count of 0.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, listOf("media_observer"), WorkerParameters.RuntimeExtras(),
                0, direct, WorkManagerTaskExecutor(direct), WorkerFactory.getDefaultWorkerFactory(),
                ProgressUpdater { _, _, _ -> SettableFuture.create<Void>() }, ForegroundUpdater { _, _, _ -> SettableFuture.create<Void>() })
        // doWork is called directly rather than enqueued, so its result comes back right here.
        return CheckMediaChangeWorker(App.instance, params).doWork()
    }

    @Test
    fun newTracksAreScannedInTheBackgroundAndNotified() {
        LibraryHost.start()
        LibraryHost.scan()                                  // an earlier scan of an empty Music folder
        // The key holds seconds, since the files' modification times below are set in milliseconds
        // from it: a last scan of 1000 s gives 1 060 000 ms, which is 60 s later.
        val lastScan = App.pref.getLong(AbsMainActivity.oldScanTimeKey, 0)
        // Nothing new yet: the run fails without a notification.
        assertEquals(ListenableWorker.Result.failure(Data.Builder().putString("error", "Media storage is not updated").build()), runWorker())

        // Two files arrive after the scan.
        for (name in listOf("new/a.wav", "new/b.wav"))
            // Each title is the file's path under Music, which is what the library check below
            // compares. The modification time is set after the tags are written, so the tag write
            // does not move it again.
            LibraryHost.track(name, name, "Artist", "Album", "Pop").setLastModified((lastScan + 60) * 1000)
        // A failure or retry result would make this cast throw.
        val result = runWorker() as ListenableWorker.Result.Success
        // Lets the work the worker posted to the main looper run before the notification is looked
        // up.
        LibraryHost.idle()
        assertEquals(2, result.outputData.getInt("amount", 0))
        // The info string lists the file names joined by commas; they are compared as a set
        // because the order is not checked.
        assertEquals(setOf("a.wav", "b.wav"), result.outputData.getString("info")!!.split(", ").toSet())
        assertEquals(setOf("new/a.wav", "new/b.wav"), PlaylistDB.loadAllTracks().map { it.title }.toSet())
        val manager = App.instance.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).getNotification(29481)
        assertEquals("2 were added to your library", shadowOf(notification).contentTitle)
        assertEquals("air.stellio.player.action.play_recently_added",
                shadowOf(notification.contentIntent).savedIntent.action)

        // Its tap opens the main screen, which plays the recently added list; the screen schedules
        // the check once storage may be written.
        val screen = Robolectric.buildActivity(MainActivity::class.java, shadowOf(notification.contentIntent).savedIntent).setup()
        // The main screen is built from the notification's own intent, and idling lets it start
        // playing.
        LibraryHost.idle()
        val queue = air.stellio.player.Services.PlayingService.audios
        assertEquals(App.instance.getString(R.string.recently_added), queue.state.title)
        assertEquals(PlaylistDB.loadAllTracks().map { it.title }.toSet(), queue.items.map { it.title }.toSet())
        // get() waits on the future for the unique work's infos.
        val work = WorkManager.getInstance(App.instance).getWorkInfosForUniqueWork("media_observer").get()
        // Exactly one entry, waiting to run.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
        assertEquals(true, work[0].tags.contains("media_observer"))
        screen.pause().stop().destroy()
    }

    @Test
    fun beginningFolderIsChosenByBrowsingTheStorage() {
        LibraryHost.start()
        LibraryHost.track("A/one.wav", "One", "Zed", "X", "Rock")
        LibraryHost.track("B/two.wav", "Two", "Amy", "Y", "Jazz")
        // The settings screen, whose beginning-folder row opens the chooser dialog.
        val screen = Robolectric.buildActivity(PrefActivity::class.java).setup()
        val settings = screen.get()
        settings.findViewById<View>(R.id.prefBeginningFolder)!!.performClick()
        LibraryHost.idle()
        val chooser = settings.supportFragmentManager.fragments.filterIsInstance<FoldersChooserDialog>().single()
        // The same list view is refilled each time a folder is opened, so it is found only once.
        val list = findList(chooser.dialog!!.window!!.decorView)!!
        // The storage's root is shown first: Music, then A inside it, is opened and chosen.
        fun open(name: String) {
            // Only rows on screen are searched. A name that is not shown gives -1, and the rows
            // lookup then throws.
            val rows = (0 until list.childCount).map { list.getChildAt(it) }
            val position = rows.indexOfFirst { texts(it).contains(name) }
            list.performItemClick(rows[position], position, 0)
            LibraryHost.idle()
        }
        open("Music")
        // The first text of each row is the folder name: A and B inside Music.
        assertEquals(listOf("A", "B"), (0 until list.childCount).map { texts(list.getChildAt(it)).first() })
        open("A")
        // Saving while A is open stores A's full path and removes the dialog.
        chooser.dialog!!.findViewById<View>(R.id.buttonSaveNewDialog).performClick()
        LibraryHost.idle()
        assertEquals(java.io.File(LibraryHost.music, "A").path, App.pref.getString("beginningfolder", null))
        assertEquals(false, chooser.isAdded)
        screen.pause().stop().destroy()
    }

    /**
     * A depth-first search that returns the first AbsListView under the view, or null.
     */
    private fun findList(v: View): AbsListView? = v as? AbsListView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findList(g.getChildAt(it)) } }
}
