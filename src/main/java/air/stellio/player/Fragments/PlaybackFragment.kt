/*
 * Keeps the now-playing views in step with PlayingService and sends the user's taps back to it.
 * While the fragment is started, it listens on the EventBus and to the activity's colour filter,
 * and a main-thread runnable refreshes the seek bar and times once a second; onStop undoes all
 * three. Track, queue and control changes flow through onTrackChanged, onQueueChanged and
 * updateControls, each of which returns early while there is no view. The cover pager reads the
 * service's queue, and selecting a page other than the playing one asks the activity to play that
 * track.
 */
package air.stellio.player.Fragments

import air.stellio.player.AbsMainActivity
import air.stellio.player.Datas.enums.Loop
import air.stellio.player.Datas.v.MessageBundleBuilder
import air.stellio.player.Datas.x.BitmapHolder
import air.stellio.player.Dialogs.LoopDialog
import air.stellio.player.Helpers.ActivityResultHandler
import air.stellio.player.Helpers.actioncontroller.AbsContextMenuController
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.MediaUtils
import air.stellio.player.Utils.ResourcesHelper
import android.content.Intent
import android.graphics.ColorFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The now-playing screen in the main screen's player panel: a control strip (title, previous,
 * play/pause, next), the cover pager over the queue, the seek bar with elapsed and total time,
 * and the shuffle and repeat buttons. Paging the covers plays the page's track.
 */
class PlaybackFragment : BaseFragment(), AbsMainActivity.ColorFilterListener, View.OnClickListener {

    /**
     * Bound in initView; a read of any of these lateinit views before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pager: ViewPager
    private lateinit var seekBar: SeekBar
    private lateinit var textTitle: TextView
    private lateinit var textSubTitle: TextView
    private lateinit var textElapsed: TextView
    private lateinit var textDuration: TextView
    private lateinit var imagePlay: ImageView
    private lateinit var imageShuffle: ImageView
    private lateinit var imageLoop: ImageView
    private var colorFilter: ColorFilter? = null
    /**
     * True while a finger drags the seek bar, so that the once-a-second refresh leaves the thumb
     * and elapsed time alone until the drag ends.
     */
    private var seekTracking = false
    /**
     * isCoverShown needs this flag and an expanded player panel.
     */
    private var coverShown = true
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 1000 ms on the main looper; onStart starts it and onStop removes it, so
     * it only ticks while the fragment is started.
     */
    private val progressUpdater = object : Runnable {
        override fun run() {
            updateProgress()
            handler.postDelayed(this, 1000)
        }
    }

    override val layoutId: Int
        get() = R.layout.fragment_playback

    override fun initView(view: View, s: Bundle?) {
        pager = view.findViewById(R.id.pagerCovers)
        seekBar = view.findViewById(R.id.seekBar)
        textTitle = view.findViewById(R.id.textTitle)
        textSubTitle = view.findViewById(R.id.textSubTitle)
        textElapsed = view.findViewById(R.id.textElapsed)
        textDuration = view.findViewById(R.id.textDuration)
        imagePlay = view.findViewById(R.id.imagePlay)
        imageShuffle = view.findViewById(R.id.imageShuffle)
        imageLoop = view.findViewById(R.id.imageLoop)
        // All five buttons share this fragment as their click listener, and onClick tells them
        // apart by id.
        for (id in intArrayOf(R.id.imagePlay, R.id.imageNext, R.id.imagePrevious, R.id.imageShuffle, R.id.imageLoop)) {
            view.findViewById<View>(id).setOnClickListener(this)
        }
        // A long press on repeat offers every mode, the next-list ones as well.
        imageLoop.setOnLongClickListener { LoopDialog().show(parentFragmentManager, "LoopDialog"); true }
        // Tapping the control strip opens or closes the player panel.
        view.findViewById<View>(R.id.controlsBar).setOnClickListener { mainActivity?.playerPanel()?.togglePanel() }
        pager.adapter = CoversAdapter()
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                // Scroll states go to the activity's pager helper.
                mainActivity?.getPagerHelper()?.onPageScrollStateChanged(state)
            }

            // onTrackChanged calls setCurrentItem with the playing position, which fires this
            // callback with a position equal to PlayingService.currentPosition; the check ignores
            // that case, so only a real swipe starts a new track.
            override fun onPageSelected(position: Int) {
                if (position != PlayingService.currentPosition) {
                    // The flag is set before playTrack so the service sees the change as the
                    // user's.
                    PlayingService.userInteraction = true
                    mainActivity?.playTrack(position)
                }
            }
        })
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // While dragging, the elapsed text previews the target time: with a duration of
                // 240 and progress 1000, it shows 240 * 1000 / 2000 = 120.
                if (fromUser) textElapsed.text = MediaUtils.formatSeconds(PlayingService.player.duration * progress / 2000)
            }

            override fun onStartTrackingTouch(bar: SeekBar) {
                seekTracking = true
            }

            override fun onStopTrackingTouch(bar: SeekBar) {
                seekTracking = false
                // The seek is sent only once, when the finger lifts, and it passes the bar's raw
                // progress value.
                PlayingService.seekTo(bar.progress)
            }
        })
        // Takes the activity's current filter so that the buttons are tinted before the first
        // change notice.
        onColorFilterChanged(AbsMainActivity.colorFilter)
    }

    override fun onStart() {
        super.onStart()
        // Registration order is reversed in onStop.
        EventBus.getDefault().register(this)
        mainActivity?.addColorFilterListener(this)
        // Brings the views up to date, since events sent while the fragment was stopped were not
        // received.
        onTrackChanged()
        handler.post(progressUpdater)
    }

    override fun onStop() {
        super.onStop()
        handler.removeCallbacks(progressUpdater)
        mainActivity?.removeColorFilterListener(this)
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread, where the views may be touched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageReceived(event: MessageBundleBuilder) {
        when (event.message) {
            // Play state and buffering change only the buttons and progress, so controls are
            // refreshed, not the pager.
            PlayingService.ACTION_PLAY, "air.stellio.player.action.TrackBuffered" -> updateControls()
            PlayingService.ACTION_SHUFFLE, PlayingService.ACTION_LOOP -> updateControls()
            "air.stellio.player.action.PlaylistChanged" -> onQueueChanged()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.imagePlay -> sendPlayerAction(PlayingService.ACTION_PLAY)
            R.id.imageNext -> sendPlayerAction(PlayingService.ACTION_NEXT)
            R.id.imagePrevious -> sendPlayerAction(PlayingService.ACTION_PREVIOUS)
            R.id.imageShuffle -> sendPlayerAction(PlayingService.ACTION_SHUFFLE)
            R.id.imageLoop -> sendPlayerAction(PlayingService.ACTION_LOOP)
        }
    }

    /**
     * The filter is kept for later updateControls calls even when there is no view yet.
     */
    override fun onColorFilterChanged(filter: ColorFilter?) {
        colorFilter = filter
        if (view != null) updateControls()
    }

    /** Title, cover page and buttons follow the playing track. */
    fun onTrackChanged() {
        if (view == null) return
        val audio = PlayingService.currentAudio
        textTitle.text = audio?.title ?: ""
        textSubTitle.text = audio?.artist ?: ""
        // The adapter is told only when its count differs from the queue size; onQueueChanged
        // covers queues that change at the same size.
        if (pager.adapter?.count != PlayingService.audios.size()) pager.adapter?.notifyDataSetChanged()
        // Jumps without animation; the resulting onPageSelected is ignored by the listener.
        if (pager.currentItem != PlayingService.currentPosition) pager.setCurrentItem(PlayingService.currentPosition, false)
        updateControls()
    }

    fun onQueueChanged() {
        if (view == null) return
        // Told unconditionally, and because getItemPosition returns POSITION_NONE, every page is
        // rebuilt from the new queue.
        pager.adapter?.notifyDataSetChanged()
        onTrackChanged()
    }

    fun updateControls() {
        if (view == null) return
        imagePlay.setImageResource(if (PlayingService.isPlaying) R.drawable.dr_widget_pause else R.drawable.dr_widget_play)
        applyShuffleColor(imageShuffle, PlayingService.isShuffleEnabled, true, colorFilter)
        applyLoopColor(imageLoop, PlayingService.loop, true, colorFilter)
        updateProgress()
    }

    private fun updateProgress() {
        if (view == null || seekTracking) return
        val player = PlayingService.player
        val duration = player.duration
        textDuration.text = MediaUtils.formatSeconds(duration)
        textElapsed.text = MediaUtils.formatSeconds(player.position)
        // The bar's scale is 0 to 2000: position 60 of duration 240 gives 60 * 2000 / 240 = 500; a
        // zero duration gives 0 and avoids dividing by zero.
        seekBar.progress = if (duration > 0) (player.position * 2000L / duration).toInt() else 0
    }

    fun getCurrentPosition(): Int = pager.currentItem

    fun isCoverShown(): Boolean = coverShown && mainActivity?.playerPanel()?.isExpanded() == true

    fun isTintCover(): Boolean = ResourcesHelper.getBooleanFromAttr(R.attr.playback_cover_tint, requireContext())

    fun isTintBackground(): Boolean = ResourcesHelper.getBooleanFromAttr(R.attr.playback_cover_background_tint, requireContext())

    fun isColorBackground(): Boolean = ResourcesHelper.getBooleanFromAttr(R.attr.playback_cover_background_colored, requireContext())

    /** The cover keeps the pager's square size, or 0 to fill the page. */
    fun getFixedAlbumSize(): Int = if (view == null) 0 else minOf(pager.width, pager.height)

    /**
     * The cover of the playing page colours the screen when the theme takes colours from covers.
     */
    fun onCoverLoaded(position: Int, holder: BitmapHolder) {
        // Only the playing page colours the screen, and only in the dark theme.
        if (position == PlayingService.currentPosition && AbsMainActivity.darkTheme) {
            mainActivity?.applyAccentColor(holder.getIndex())
        }
    }

    fun onCoverLoadFailed(position: Int) {
        if (position == PlayingService.currentPosition && AbsMainActivity.darkTheme) {
            // Without a cover, the colour comes from the activity's colour for that position.
            mainActivity?.applyAccentColor(AbsMainActivity.getColorAt(position))
        }
    }

    /** One page per track of the queue. */
    private inner class CoversAdapter : FragmentStatePagerAdapter(childFragmentManager) {
        /** The queue size the pager was last told of; the queue may change before it is told. */
        var shownCount = PlayingService.audios.size()

        /**
         * Returns the stored count rather than the live queue size, because ViewPager throws if
         * the count changes without notifyDataSetChanged.
         */
        override fun getCount(): Int = shownCount

        override fun notifyDataSetChanged() {
            // The count is updated before super, so the pager reads the new size during the
            // refresh.
            shownCount = PlayingService.audios.size()
            super.notifyDataSetChanged()
        }

        /**
         * Each page is built from the queue item at its position.
         */
        override fun getItem(position: Int): Fragment =
            PageFragment.newInstance(PlayingService.audios.getItem(position), position)

        /**
         * No page is kept on a refresh; all are recreated.
         */
        override fun getItemPosition(item: Any): Int = PagerAdapter.POSITION_NONE
    }

    companion object {
        const val TAG = "PlaybackFragment"

        /**
         * Shuffle on shows the button activated, tinted with the accent when the theme colours it.
         */
        fun applyShuffleColor(view: ImageView, isShuffle: Boolean, colored: Boolean, filter: ColorFilter?) {
            view.isActivated = isShuffle
            view.colorFilter = if (colored && isShuffle) filter else null
            // An inactive button is drawn at half opacity.
            view.alpha = if (isShuffle) 1f else 0.5f
        }

        /**
         * The repeat mode picks the drawable level (0 = off), activated and tinted unless off.
         */
        fun applyLoopColor(view: ImageView, loop: Loop, colored: Boolean, filter: ColorFilter?) {
            // The drawable level follows the ordinal of the repeat mode.
            view.setImageLevel(loop.ordinal)
            view.isActivated = loop.isActive
            view.colorFilter = if (colored && loop.isActive) filter else null
            view.alpha = if (loop.isActive) 1f else 0.5f
        }

        fun applyElevation(view: View) {
            // View elevation exists from API 21; earlier versions keep no shadow.
            if (Build.VERSION.SDK_INT >= 21) view.elevation = ResourcesHelper.dpToPxFloat(4f)
        }

        /**
         * Results of screens opened from a list's context menu go back to its controller.
         */
        fun handleActivityResult(controller: AbsContextMenuController?, requestCode: Int, resultCode: Int, data: Intent?): Boolean =
            (controller as? ActivityResultHandler)?.onActivityResult(requestCode, resultCode, data) == true
    }
}
