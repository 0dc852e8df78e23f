package air.stellio.player.nowplaying

import air.stellio.player.Datas.enums.Loop
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import air.stellio.player.host.LibraryHost
import air.stellio.player.host.LibraryHost.idle
import android.os.Looper
import android.view.View
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** B2: the now-playing panel follows the track tapped in the list, and its buttons drive the player. */
@RunWith(RobolectricTestRunner::class)
class NowPlayingTest {

    /** The host's part: intents started for the playback service reach it, while the main looper's clock runs. */
    private fun run(ms: Int) = repeat(ms / 100) {
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
                .filter { it.component?.className == PlayingService::class.java.name }.forEach { intent ->
                    (PlayingService.instance ?: Robolectric.buildService(PlayingService::class.java, intent).create().get())
                            .onStartCommand(intent, 0, 1)
                }
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    @Test
    fun panelShowsThePlayingTrackAndItsButtonsDriveThePlayer() {
        LibraryHost.start()
        LibraryHost.track("N/one.wav", "Alpha", "Zed", "Album X", "Rock", 1)
        LibraryHost.track("N/two.wav", "Bravo", "Amy", "Album Y", "Jazz", 1)
        LibraryHost.scan()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        idle()
        val list = activity.findViewById<AbsListView>(android.R.id.list)!!
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1))
        run(2500)

        val panel = activity.findViewById<View>(R.id.playbackContainer)!!
        fun text(id: Int) = panel.findViewById<TextView>(id).text.toString()
        val playing = PlayingService.currentAudio!!
        assertEquals(listOf(playing.title, playing.artist, "00:06"), listOf(text(R.id.textTitle), text(R.id.textSubTitle), text(R.id.textDuration)))
        assertTrue(PlayingService.isPlaying)
        assertNotEquals("00:00", text(R.id.textElapsed))
        val pager = panel.findViewById<ViewPager>(R.id.pagerCovers)
        assertEquals(1, pager.currentItem)
        // a pause shows Play at once, while the sound still fades out
        panel.findViewById<View>(R.id.imagePlay).performClick()
        run(100)
        assertEquals(R.drawable.dr_widget_play, shadowOf(panel.findViewById<ImageView>(R.id.imagePlay).drawable).createdFromResId)

        // next moves the title and the cover page; shuffle and repeat are switched from the panel
        panel.findViewById<View>(R.id.imageNext).performClick()
        run(300)
        assertNotEquals(playing.title, text(R.id.textTitle))
        assertEquals(PlayingService.currentPosition, pager.currentItem)
        panel.findViewById<View>(R.id.imageShuffle).performClick()
        panel.findViewById<View>(R.id.imageLoop).performClick()
        run(300)
        assertTrue(PlayingService.isShuffleEnabled)
        assertNotEquals(Loop.values()[0], PlayingService.loop)
        // a long press on repeat offers every mode
        panel.findViewById<View>(R.id.imageLoop).performLongClick()
        run(300)
        (activity.supportFragmentManager.findFragmentByTag("LoopDialog") as androidx.fragment.app.DialogFragment).requireView()
                .findViewById<AbsListView>(R.id.listView).let { it.performItemClick(it.getChildAt(2), 2, 0) }
        assertEquals(Loop.Track, PlayingService.loop)

        // the queue panel lists the queue once it opens
        activity.queuePanel().expandPanel()
        run(300)
        assertEquals(2, activity.findQueueFragment()!!.listView.adapter.count)
        controller.pause().stop().destroy()
    }
}
