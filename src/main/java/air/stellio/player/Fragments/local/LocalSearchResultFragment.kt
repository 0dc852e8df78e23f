package air.stellio.player.Fragments.local

import air.stellio.player.Datas.AbsAudiosSearchCategory
import air.stellio.player.Datas.SearchCategory
import air.stellio.player.Datas.main.LocalAudios
import air.stellio.player.Datas.states.LocalState
import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.Fragments.SearchResultFragment
import air.stellio.player.Helpers.PlaylistDB
import air.stellio.player.Helpers.actioncontroller.AbsContextMenuController
import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper
import io.reactivex.Observable

/**
 * Search over the local library: the tracks whose title, artist or album holds the filter.
 */
class LocalSearchResultFragment : SearchResultFragment() {

    /** All tracks of the library, read once per screen and filtered for every query. */
    private var cachedAudios: LocalAudios? = null

    override fun createSource(): Observable<List<SearchCategory<*, *>>> =
            Observable.fromCallable {
                val localState = state as? LocalState ?: LocalState(0)
                val all = cachedAudios ?: LocalAudios(localState, PlaylistDB.loadAllTracks()).also { cachedAudios = it }
                val found = all.filterAudiosWithArtist(state.filter) as LocalAudios
                // No match gives no category, so the screen says that nothing was found.
                if (found.size() == 0) emptyList() else listOf<SearchCategory<*, *>>(TracksCategory(found, localState))
            }

    override fun cacheAudiosForFilter() {
        cachedAudios = LocalAudios(state as? LocalState ?: LocalState(0), PlaylistDB.loadAllTracks())
    }

    /** The found tracks; they play as one queue. */
    class TracksCategory(audios: LocalAudios, state: LocalState) :
            AbsAudiosSearchCategory<LocalState, LocalAudios>(ResourcesHelper.getString(R.string.tracks), audios, true, state) {
        override fun createController(fragment: BaseFragment): AbsContextMenuController? =
                results.createActionController(fragment, true)

        /** The whole result as a track list. */
        override fun createFragment(): BaseFragment = TracksLocalFragment().withState(state)
    }
}
