/*
 * Checks and creates playlists in playlistDB, running the database work inside Observables.
 */
package air.stellio.player.Helpers

import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Datas.states.LocalState
import air.stellio.player.Fragments.local.PlaylistFragment
import air.stellio.player.menu.LocalSection
import io.reactivex.Observable

class PlaylistRepository : PlaylistCreator() {

    /**
     * The number of modifiable playlists in playlistDB, read again on each access.
     */
    override val priority: Int
        get() = playlistDB.countModifiablePlaylists()

    override fun checkPlaylistName(playlistName: String): Observable<Boolean> =
        Observable.fromCallable {
            playlistDB.playlistExists(playlistName)
        }

    override fun createPlaylist(playlistName: String, audioList: List<AbsAudio>): Observable<AbsState<*>> {
        // While PlaylistFragment.dbIsLock is set, this throws at once rather than through the
        // Observable.
        return if (PlaylistFragment.dbIsLock) {
            throw IllegalArgumentException("Scan is running")
        } else {
            // The work runs on subscription: create the playlist, store audioList under its new
            // id, clear the playlist table with id 0, then emit a LocalState whose path is that
            // id.
            return Observable.fromCallable {
                val id = playlistDB.createPlaylist(playlistName)
                @Suppress("UNCHECKED_CAST")
                playlistDB.replaceTracks(audioList as List<LocalAudio>, id, false)
                playlistDB.clearPlaylistTable(0L)
                LocalState(
                    LocalSection.DEFAULT.playlist(), playlistName, path = id.toString()
                )
            }
        }
    }
}
