/*
 * Holds the shared behaviour of track lists from the local library: a sort menu and sort dialog,
 * search over the tracks already loaded, a back press that restores the previous state, and
 * pull-to-refresh that starts a media scan. The sort item is inflated only while
 * state.queueModified is 0. Its dialog's confirm callback either reloads the playing list or calls
 * loadData. The companion object holds helpers that any caller can use without an instance: one
 * removes a file's MediaStore row, the other opens the add-to-playlist dialog.
 */
package air.stellio.player.Fragments.local

import air.stellio.player.Adapters.SelectableAudiosAdapter
import air.stellio.player.App
import air.stellio.player.Datas.AudioSource
import air.stellio.player.Datas.local.LocalDataItem
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Datas.states.LocalState
import air.stellio.player.Dialogs.PrefDialog
import air.stellio.player.Dialogs.ToPlaylistDialog
import air.stellio.player.Fragments.AbsTracksFragment
import air.stellio.player.Fragments.SearchResultFragment
import air.stellio.player.R
import air.stellio.player.Tasks.MediaScanner
import air.stellio.player.Utils.reportOrPrint
import air.stellio.player.Utils.Errors
import air.stellio.player.Utils.FileUtils
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.menu.LocalSection

import android.view.Gravity
import android.content.Context
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import androidx.fragment.app.FragmentManager

abstract class AbsTracksLocalFragment<T : SelectableAudiosAdapter> : AbsTracksFragment<LocalState, T>() {
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            when {
                item.itemId == R.id.itemSort -> {
                    val sortArray = resources.getStringArray(R.array.sort_array)
                    val sortList = sortArray.asList()
                    var sortList2: MutableList<String> = ArrayList(sortList)
                    // In the playlist and all-songs sections the sort key also depends on which
                    // playlist or filter is shown. Other sections share one key per section and
                    // get the file-order option instead.
                    val filterId: String?
                    if (state.itemId != LocalSection.DEFAULT.playlist()
                            && state.itemId != LocalSection.DEFAULT.allSongs()) {
                        sortList2.add(ResourcesHelper.getString(R.string.sort_by_file))
                        filterId = null
                    } else {
                        // For a playlist, state.path is what identifies the list. For all songs,
                        // state.filter does.
                        filterId = if (state.itemId == LocalSection.DEFAULT.playlist()) {
                            state.path
                        } else {
                            state.filter
                        }
                        // These two sections offer only the first four entries of sort_array, and
                        // subList throws if the array is shorter.
                        sortList2 = sortList2.subList(0, 4)
                    }
                    val sortOrder = LocalDataItem.getSortNames(
                            state.itemId,
                            filterId
                    )
                    // The saved position is read from "sort" plus sortOrder.first plus "_pos",
                    // which is the dialog's key with "_pos" added. When nothing is saved,
                    // sortOrder.second is the default.
                    val currentId = App.pref.getInt(
                            "sort${sortOrder.first}_pos",
                            sortOrder.second
                    )
                    PrefDialog.newInstanceWithCheckbox(
                            currentId,
                            sortList2.toTypedArray(),
                            getString(R.string.sort),
                            "sort${sortOrder.first}",
                            getString(R.string.reverse_order)
                    ).apply {
                        // The playing list is read in the new order first, or loadData shows the old queue.
                        setConfirmCallback { if (isPlayingThisList()) mainActivity!!.reloadPlayingList() else loadData() }
                    }.show(fragmentManager!!, "PrefDialog")
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }

    override fun getSearchFragment(): SearchResultFragment =
            LocalSearchResultFragment().apply {
                // The search screen filters the list this adapter already holds; with no adapter
                // the cache is null.
                filterCache = this@AbsTracksLocalFragment.adapter?.audioList
            }

    override fun onQueueEnded() = showWaitIndicator(Gravity.CENTER)

    override fun onBackPressed(): Boolean {
        val handled = super.onBackPressed()
        if (!handled) {
            // Only an unhandled back press rewinds the state, and the current state is kept when
            // there is no previous one. The caller still receives false, so the back press is not
            // consumed.
            state = state.restorePreviousState() ?: state
        }
        return handled
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (state.queueModified == 0)
            inflater.inflate(R.menu.bar_sort, menu)
    }

    override fun onRefreshStarted(view: View?) {
        // A scan request made while MediaScanner.isScanning is set is logged as an error, but the
        // scan is still started.
        if (MediaScanner.isScanning) Errors.logError(IllegalStateException())
        mainActivity!!.scan(true)
    }

    override fun onDataLoaded(
            data: AudioSource<*>,
            showProgress: Boolean,
            justUpdate: Boolean
    ) {
        super.onDataLoaded(data, showProgress, justUpdate)
        // The wait indicator is shown after the base handling of the loaded data whenever storage
        // is not mounted.
        if (!FileUtils.isStorageMounted())
            showWaitIndicator(Gravity.CENTER)
    }

    override fun onLoadError(throwable: Throwable) {
        super.onLoadError(throwable)
        // The error goes to reportOrPrint after the base class has handled it.
        throwable.reportOrPrint()
    }

    companion object LocalTrackActions {

        val deleteKey: String = "deleteFileNoAsk"

        fun deleteFromMediaStore(c: Context, path: String?) {
            try {
                val contentResolver = c.contentResolver
                // A null resolver or a null path makes the call do nothing. Any exception is
                // swallowed, so the caller cannot tell whether a row was removed.
                if (contentResolver != null && path != null)
                    // Removes every external audio row whose _data column equals the path, which
                    // is passed as a bound argument.
                    contentResolver.delete(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            "_data = ?",
                            arrayOf(path)
                    )
            } catch (ignored: Exception) {
            }

        }

        fun addToPlaylist(
                localAudios: ArrayList<LocalAudio>,
                state: AbsState<*>,
                fm: FragmentManager
        ) {
            // In the playlist section the state must be a LocalState whose path holds the playlist
            // id as a decimal number. A null path throws a NullPointerException and a non-numeric
            // path throws a NumberFormatException.
            val dialog = if (state.itemId == LocalSection.DEFAULT.playlist()) {
                val path = (state as LocalState).path!!
                // Passing the current playlist's id as well as the tracks gives the dialog the
                // list being viewed.
                ToPlaylistDialog.newInstance(localAudios, path.toLong())
            } else {
                ToPlaylistDialog.newInstance(localAudios)
            }
            dialog.show(fm, "ToPlaylistDialog")
        }
    }
}
