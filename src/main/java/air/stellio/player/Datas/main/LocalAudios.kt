/*
 * Keeps local tracks in a mutable list under a LocalState. Each track's URL data is its file name,
 * served at once with no remote lookup. Copies, subsets and filtered lists are new instances that
 * share the same state. refreshPlaylist reloads the tracks from the playlist database only when
 * this list shows that playlist, and it keeps the playing track's position.
 */
package air.stellio.player.Datas.main

import air.stellio.player.Datas.ScheduledObservable
import air.stellio.player.Datas.local.LocalAlbum
import air.stellio.player.Datas.states.LocalState
import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.Helpers.actioncontroller.SingleActionListController
import air.stellio.player.Helpers.actioncontroller.SingleActionLocalListController
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.Services.PlayingService
import air.stellio.player.menu.AudioList
import air.stellio.player.menu.LocalSection

class LocalAudios(state: LocalState, list: List<LocalAudio>) : AudioList<LocalAudio>(state, list.toMutableList()),
	Cloneable {

	override fun getUrlData(
		index: Int,
		allowRemote: Boolean,
		allowCache: Boolean
	): ScheduledObservable<UrlData<*>> {
		// allowRemote and allowCache are ignored. The UrlData reports isRemote as false, so
		// getDurationOrLoad measures the local file directly.
		val audio = list[index]
		val data = UrlData(audio.fileName, audio)
		return ScheduledObservable.fromValue(data)
	}

	override val audios: LocalAudios
		get() = this

	override fun copy(): LocalAudios {
		// The item list is copied, so reordering or removing in either list leaves the other
		// intact; the track objects themselves are shared.
		return LocalAudios(state as LocalState, ArrayList(list))
	}

	override fun withItems(list: List<LocalAudio>): LocalAudios {
		return LocalAudios(state as LocalState, list)
	}

	override fun createActionController(
		fragment: BaseFragment,
		tagsEnabled: Boolean
	): SingleActionListController<*>? {
		return SingleActionLocalListController(fragment, this, tagsEnabled)
	}

	override fun clone(): LocalAudios {
		return super<AudioList>.clone() as LocalAudios
	}

	fun refreshPlaylist(playlist: LocalAlbum) {
		// Compares against a LocalState built from the playlist's title, with its id as the path,
		// so lists for other states ignore the refresh.
		if (state == LocalState(
				LocalSection.playlistInner,
				playlist.title,
				path = playlist.albumId.toString()
			)
		) {
			val current = PlayingService.currentAudio
			// Replaces the whole track list, then finds the previously playing track in it. A
			// negative index or no current track sets the position to 0.
			items = playlistDB.getPlaylistTracks(playlist.albumId).toMutableList()
			if (PlayingService.audios === this) {
				PlayingService.currentPosition = Math.max(current?.let { indexOf(it) } ?: 0, 0)
			}
			notifyChanged()
		}
	}
}
