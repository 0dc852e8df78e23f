/*
 * A base dialog that shows the user's playlists so that the track list passed in the "tracks"
 * argument can be added to one of them. It finds its views in onViewCreated and reads the tracks
 * there. Subclasses supply playlistsCount and handle list item clicks and the new-playlist
 * callbacks. The create button opens a NewPlaylistDialog under a fixed tag.
 */
package air.stellio.player.Dialogs

import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.R
import air.stellio.player.Tasks.MediaScanner
import air.stellio.player.Utils.ToastManager
import android.annotation.SuppressLint
import android.graphics.ColorFilter
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

abstract class AbsToPlaylistDialog<T : AbsAudio> : PullableDialog(),
    View.OnClickListener,
    NewPlaylistDialog.PlaylistCallbacks,
    AdapterView.OnItemClickListener {

    protected lateinit var audios: List<T>
    protected lateinit var listView: ListView
    protected lateinit var textCount: TextView
    private lateinit var buttonCreateNew: View

    override val fixedHeight
        get() = resources.getDimensionPixelSize(R.dimen.lyrics_height)

    abstract val playlistsCount: Int

    /**
     * Fills the playlists_count string with the current playlistsCount, so subclasses call this
     * again whenever their count changes.
     */
    @SuppressLint("StringFormatInvalid")
    protected fun updateCountText() {
        textCount.text = getString(R.string.playlists_count, playlistsCount)
    }

    override val layoutResId = R.layout.dialog_to_playlist

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView = view.findViewById(R.id.listDialogFromPlay)
        textCount = view.findViewById(R.id.textCount)
        buttonCreateNew = view.findViewById(R.id.buttonCreateNew)

        buttonCreateNew.setOnClickListener(this)
        listView.onItemClickListener = this

        // Reconnects this dialog to a NewPlaylistDialog that was already showing under the same
        // tag, because a recreated fragment keeps no callback reference and its results would
        // otherwise go nowhere.
        audios = arguments!!.getParcelableArrayList<T>("tracks")!!
        (activity!!.supportFragmentManager.findFragmentByTag("NewPlaylistDialog") as NewPlaylistDialog?)
                ?.setCallbacks(this)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.buttonCreateNew -> when {
                // While a media scan is running, only a please-wait toast is shown and no playlist
                // can be created.
                MediaScanner.isScanning -> ToastManager.showPleaseWait()
                else -> with(NewPlaylistDialog.newInstance(1, plsCount = playlistsCount)) {
                    setCallbacks(this@AbsToPlaylistDialog)
                    // This tag must match the one looked up in onViewCreated, or callbacks are not
                    // restored after recreation.
                    show(this@AbsToPlaylistDialog.activity!!.supportFragmentManager, "NewPlaylistDialog")
                }
            }
        }
    }

    override fun onRefreshStarted(view: View?) {}

    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)
        // rightButtonColored gates the tint. buttonCreateNew is set in onViewCreated, so a call
        // before that throws UninitializedPropertyAccessException.
        if (rightButtonColored) buttonCreateNew.background.colorFilter = colorFilter
    }
}
