/*
 * Keeps where the user is in the local music library and turns that position into a track queue.
 * The section id inherited as itemId, plus path, addValue and param, decides which loader
 * defaultQueue calls and which wrapper createSource builds around the result. Back navigation is a
 * PreviousDataStack: copyWith and savePreviousData push the current position, and
 * restorePreviousState pops it or peeks at it. The whole state, stack included, can be written to
 * a Parcel or to SharedPreferences and read back from either. The read order must mirror the write
 * order.
 */
package air.stellio.player.Datas.states

import air.stellio.player.App
import air.stellio.player.R
import air.stellio.player.Datas.AudioAlbumCategory
import air.stellio.player.Datas.AudioSource
import air.stellio.player.Datas.AudiosWithAlbums
import air.stellio.player.Datas.PlaylistAudios
import air.stellio.player.Datas.local.AlbumItem
import air.stellio.player.Datas.local.ArtistItem
import air.stellio.player.Datas.local.GenreData
import air.stellio.player.Datas.local.PlaylistData
import air.stellio.player.Datas.main.AbsAudios
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Datas.main.LocalAudios
import air.stellio.player.Fragments.AbsTracksFragment
import air.stellio.player.Fragments.local.FoldersFragment
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.PlaylistDB
import air.stellio.player.Helpers.PlaylistParser
import air.stellio.player.Helpers.actioncontroller.AbsTracksActionController
import air.stellio.player.Helpers.actioncontroller.MultipleActionLocalController
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.io
import air.stellio.player.Utils.subscribeEmpty
import air.stellio.player.menu.LocalPlugin
import air.stellio.player.menu.LocalSection

import android.content.SharedPreferences
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils

import io.reactivex.Completable
import io.reactivex.Observable

import java.io.File
import java.util.Stack

class LocalState : AbsState<LocalAudios> {
	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<LocalState> = object : Parcelable.Creator<LocalState> {
			override fun createFromParcel(source: Parcel): LocalState = LocalState(source)

			override fun newArray(size: Int): Array<LocalState?> = arrayOfNulls(size)
		}
	}

	/**
	 * Reads path, addValue, param and the stack in the same order writeToParcel writes them after
	 * super. A missing stack becomes an empty one, so previousStack is never null.
	 */
	protected constructor(`in`: Parcel) : super(`in`) {
		path = `in`.readString()
		addValue = `in`.readInt()
		param = `in`.readString()
		previousStack = `in`.readParcelable(PreviousDataStack::class.java.classLoader) ?: PreviousDataStack()
	}

	/**
	 * Back-navigation history, bottom entry first. Its parcel and preference forms both keep that
	 * order, so the top entry is the same after a restore.
	 */
	class PreviousDataStack : Stack<PreviousData>, Parcelable {
		companion object CREATOR : Parcelable.Creator<PreviousDataStack> {
			override fun createFromParcel(parcel: Parcel) = PreviousDataStack(parcel)

			override fun newArray(size: Int): Array<PreviousDataStack?> = arrayOfNulls(size)
		}

		/**
		 * createTypedArray reads the length that writeToParcel wrote. A length of 0, written for
		 * an empty stack, gives an empty array, so nothing is added.
		 */
		constructor(parcel: Parcel) : this() {
			val list = parcel.createTypedArray(PreviousData.CREATOR)
			if (!list.isNullOrEmpty()) {
				addAll(list)
			}
		}

		constructor()

		/**
		 * Writing a bare 0 for an empty stack matches what writeTypedArray would write for an
		 * empty array. The reader sees both the same way.
		 */
		override fun writeToParcel(parcel: Parcel, flags: Int) {
			if (isEmpty()) {
				parcel.writeInt(0)
				return
			}
			// Index 0 is the bottom of the stack. Copying by index keeps bottom-to-top order for
			// the reading constructor's addAll.
			parcel.writeTypedArray(Array(size) {
				get(it)
			}, 0)
		}

		override fun describeContents(): Int = 0

		fun readPreferences(pref: SharedPreferences) {
			// The item list decides whether a saved stack exists at all. An entry that does not
			// parse as a number falls back to the all-songs section instead of being dropped, so
			// the count stays aligned with the other lists.
			val itemArrayList = pref.getArrayList("state.phone5.previous_item_list", null) { it?.toIntOrNull() ?: LocalSection.DEFAULT.allSongs() }
			val count = itemArrayList?.size ?: 0
			if (count == 0) {
				return
			}
			val titleArrayList = pref.getArrayList("state.phone5.previous_title_list", null) { it }
			val pathArrayList = pref.getArrayList("state.phone5.previous_path_list", null) { it }
			val addValueArrayList = pref.getArrayList("state.phone5.previous_add_value_list", null) { it?.toIntOrNull() ?: 0 }
			val paramArrayList = pref.getArrayList("state.phone5.previous_param_list", null) { it }
			val filterArrayList = pref.getArrayList("state.phone5.previous_filter_list", null) { it }
			val prevFilterArrayList = pref.getArrayList("state.phone5.previous_prev_filter_list", null) { it }
			val fragmentInSearchArrayList = pref.getArrayList("state.phone5.previous_fragment_in_search_list", null) { it }
			val queueModifiedArrayList = pref.getArrayList("state.phone5.previous_queue_modified_list", null) { it?.toIntOrNull() ?: 0 }

			// the stack is restored only when every saved list has one value per entry
			if ((titleArrayList == null || count != titleArrayList.size) ||
					(pathArrayList == null || count != pathArrayList.size) ||
					(addValueArrayList == null || count != addValueArrayList.size) ||
					(paramArrayList == null || count != paramArrayList.size) ||
					(filterArrayList == null || count != filterArrayList.size) ||
					(prevFilterArrayList == null || count != prevFilterArrayList.size) ||
					(fragmentInSearchArrayList == null || count != fragmentInSearchArrayList.size) ||
					(queueModifiedArrayList == null || count != queueModifiedArrayList.size)) {
				return
			}
			// Index 0 is pushed first. savePreferences writes in bottom-to-top order, so this
			// rebuilds the same top of stack.
			repeat(count) { i ->
				val item = itemArrayList!![i]
				val title = titleArrayList.getOrNull(i)
				val path = pathArrayList[i]
				val addValue = addValueArrayList[i]
				val param = paramArrayList[i]
				val filter = filterArrayList[i]
				val previousFilter = prevFilterArrayList[i]
				val previousFragmentInSearch = fragmentInSearchArrayList[i]
				val queueModified = queueModifiedArrayList[i]
				push(PreviousData(item,
						title,
						path,
						addValue,
						param,
						filter,
						previousFilter,
						previousFragmentInSearch,
						queueModified))
			}
		}

		/**
		 * Writes each PreviousData field as its own parallel list under its own key.
		 * readPreferences needs all nine lists to have the same length, and one map over the stack
		 * per key keeps them aligned.
		 */
		fun savePreferences(editor: SharedPreferences.Editor) {
			// On an empty stack every key is removed, so readPreferences finds no item list and
			// does not rebuild an older stack.
			if (isEmpty()) {
				editor.remove("state.phone5.previous_item_list")
						.remove("state.phone5.previous_title_list")
						.remove("state.phone5.previous_path_list")
						.remove("state.phone5.previous_add_value_list")
						.remove("state.phone5.previous_param_list")
						.remove("state.phone5.previous_filter_list")
						.remove("state.phone5.previous_prev_filter_list")
						.remove("state.phone5.previous_fragment_in_search_list")
						.remove("state.phone5.previous_queue_modified_list")
				return
			}
			val count = size

			editor.putIterable("state.phone5.previous_item_list", map { it?.item })

			editor.putIterable("state.phone5.previous_title_list", map { it?.title })

			editor.putIterable("state.phone5.previous_path_list", map { it?.path })

			editor.putIterable("state.phone5.previous_add_value_list", map { it?.addValue })

			editor.putIterable("state.phone5.previous_param_list", map { it?.param })

			editor.putIterable("state.phone5.previous_filter_list", map { it?.filter })

			editor.putIterable("state.phone5.previous_prev_filter_list", map { it?.previousFilter })

			editor.putIterable("state.phone5.previous_fragment_in_search_list", map { it?.previousFragmentInSearch })

			editor.putIterable("state.phone5.previous_queue_modified_list", map { it?.queueModified })
			AppLogger.logDebug("#SaveState savePreferences($count), stack = $this")
		}
	}

	/**
	 * One saved position on the back stack. The fields mirror the LocalState fields that
	 * restorePreviousState copies back onto a clone.
	 */
	data class PreviousData(val item: Int = -1,
			val title: String? = null,
			val path: String? = null,
			val addValue: Int = 0,
			val param: String? = null,
			val filter: String? = null,
			val previousFilter: String? = null,
			val previousFragmentInSearch: String? = null,
			val queueModified: Int = 0) : Parcelable {
		companion object CREATOR : Parcelable.Creator<PreviousData> {
			override fun createFromParcel(parcel: Parcel): PreviousData = PreviousData(parcel)

			override fun newArray(size: Int): Array<PreviousData?> = arrayOfNulls(size)
		}

		/**
		 * Arguments are read in the exact order writeToParcel writes them: int, two strings, int,
		 * four strings, int. Reordering either side shifts every later field.
		 */
		constructor(parcel: Parcel) : this(parcel.readInt(),
				parcel.readString(),
				parcel.readString(),
				parcel.readInt(),
				parcel.readString(),
				parcel.readString(),
				parcel.readString(),
				parcel.readString(),
				parcel.readInt())

		override fun writeToParcel(parcel: Parcel, flags: Int) {
			parcel.writeInt(item)
			parcel.writeString(title)
			parcel.writeString(path)
			parcel.writeInt(addValue)
			parcel.writeString(param)
			parcel.writeString(filter)
			parcel.writeString(previousFilter)
			parcel.writeString(previousFragmentInSearch)
			parcel.writeInt(queueModified)
		}

		override fun describeContents() = 0

	}

	/**
	 * Owned by this instance. onSelected clears it, savePreviousData pushes to it, and
	 * restorePreviousState pops from it only when saveState is true.
	 */
	private var previousStack: PreviousDataStack = PreviousDataStack()

	val item: Int
		get() = itemId

	/**
	 * Maps a detail section to the list section it was opened from, for example artist to artists,
	 * or either playlist kind to playlists. This lets back navigation work even with an empty
	 * stack. Other sections give null.
	 */
	private val subItemId: Int?
		get() {
			return when (itemId) {
				LocalSection.DEFAULT.artist() -> LocalSection.DEFAULT.artists()
				LocalSection.DEFAULT.genre() -> LocalSection.DEFAULT.genres()
				LocalSection.DEFAULT.album() -> LocalSection.DEFAULT.albums()
				LocalSection.DEFAULT.playlist(), LocalSection.DEFAULT.playlistFile() -> LocalSection.DEFAULT.playlists()
				else -> null
			}
		}

	var path: String? = null
	var addValue = 0
	var param: String? = null
		private set

	/**
	 * The title is used as-is unless it is null or empty. For the album, artist and genre
	 * sections, a null title means the list screen and gives the plural label. An empty title
	 * means a detail with no name and gives the "unknown" label. Example: album() with title ""
	 * shows unknown_album, while album() with null shows albums. Sections not listed return the
	 * empty or null title unchanged.
	 */
	override val baseTitle: String?
		get() {
			if (TextUtils.isEmpty(title)) {
				when (item) {
					LocalSection.DEFAULT.allSongs() -> return ResourcesHelper.getString(R.string.all_songs)

					LocalSection.DEFAULT.folderPath(), LocalSection.DEFAULT.folderFile() -> return ResourcesHelper.getString(R.string.folders)

					LocalSection.DEFAULT.album(), LocalSection.DEFAULT.albums() -> return ResourcesHelper.getString(if (title == null) R.string.albums else R.string.unknown_album)

					LocalSection.DEFAULT.artist(), LocalSection.DEFAULT.artists() -> return ResourcesHelper.getString(if (title == null) R.string.artists else R.string.unknown_artist)

					LocalSection.DEFAULT.genre(), LocalSection.DEFAULT.genres() -> return ResourcesHelper.getString(if (title == null) R.string.genres else R.string.unknown_genre)

					LocalSection.DEFAULT.playlist(), LocalSection.DEFAULT.playlistFile(), LocalSection.DEFAULT.playlists() -> return ResourcesHelper.getString(R.string.Playlists)
				}
			}
			return title
		}

	override val stateName: String
		get() {
			// Only the playlist detail shows the add-to-playlist hint; every other section shows
			// the pull-to-scan hint.
			return if (itemId == LocalSection.DEFAULT.playlist()) {
				App.instance.getString(R.string.click_on_for_add_to_playlist)
			} else {
				App.instance.getString(R.string.pull_for_scanning)
			}
		}

	override val subtitle: String
		get() = LocalSection.DEFAULT.getSubtitleOf(itemId)

	/**
	 * Only album and playlist details can be unmodified, and only when the base class also says
	 * so.
	 */
	override val isUnmodified: Boolean
		get() = super.isUnmodified && (itemId == LocalSection.DEFAULT.album() || itemId == LocalSection.DEFAULT.playlist())

	override val isPlaylistState: Boolean
		get() = itemId == LocalSection.DEFAULT.playlist()

	/** The sections whose tracks TracksLocalFragment lists, or a stored queue. */
	override fun isTracksState(): Boolean = super.isTracksState() || when (itemId) {
		LocalSection.DEFAULT.allSongs(), LocalSection.DEFAULT.album(), LocalSection.DEFAULT.artist(),
		LocalSection.DEFAULT.genre(), LocalSection.DEFAULT.playlist(), LocalSection.DEFAULT.playlistFile() -> true
		else -> false
	}

	val isAlbumsTopSorted: Boolean
		get() {
			// Artist details always put albums on top. An album screen with no title, not reached
			// from a genre, never does. Every other case follows the sortAlbums_top_check_add
			// preference, which defaults to false. previousState builds a clone to check the genre
			// case.
			return if (itemId == LocalSection.DEFAULT.artist()) {
				true
			} else {
				if (previousState?.itemId != LocalSection.DEFAULT.genre() && title.isNullOrEmpty() && itemId == LocalSection.DEFAULT.album()) {
					false
				} else {
					App.pref.getBoolean("sortAlbums_top_check_add", false)
				}
			}
		}

	/**
	 * Loads the tracks synchronously from the store picked by item, then applies the search
	 * filter. The artist, album, genre and playlist sections require a non-null title, and the
	 * playlist and file sections require a non-null path, or the non-null assertions throw.
	 * Missing files, a blank folder path, an unknown playlist or an unknown section give an empty
	 * list rather than an error.
	 */
	override val defaultQueue: LocalAudios
		get() {
			val list: List<LocalAudio> = when (item) {
				LocalSection.DEFAULT.allSongs() -> {
					PlaylistDB.loadAllTracks()
				}
				LocalSection.DEFAULT.artist() -> {
					ArtistItem.getArtistTracks(title!!)
				}
				LocalSection.DEFAULT.album() -> {
					// An addValue equal to the genre section id makes the album query use the
					// composer column, the same column createSource uses for genres.
					AlbumItem.getAudioList(title!!, path, isAlbumsTopSorted, param, if (addValue == LocalSection.DEFAULT.genre()) "composer" else null)
				}
				LocalSection.DEFAULT.playlist() -> {
					if (playlistDB.playlistExists(title!!)) {
						// For a playlist, title is checked for existence, but the tracks are
						// looked up by path parsed as a Long id. A path that is not numeric throws
						// NumberFormatException.
						playlistDB.getPlaylistTracks(path!!.toLong())
					} else {
						ArrayList()
					}
				}
				LocalSection.DEFAULT.folderPath() -> {
					if (!path.isNullOrEmpty()) {
						FoldersFragment.queryTracksByPath(path!!, "")
					} else {
						ArrayList()
					}
				}
				LocalSection.DEFAULT.folderFile() -> {
					val file = File(path!!)
					if (file.exists()) {
						FoldersFragment.queryTracksByFolder(file)
					} else {
						ArrayList()
					}
				}
				LocalSection.DEFAULT.playlistFile() -> {
					if (File(path!!).exists()) {
						PlaylistParser.parseFile(File(path!!), App.instance)
					} else {
						ArrayList()
					}
				}
				LocalSection.DEFAULT.genre() -> {
					GenreData.loadGenreTracks(title!!)
				}
				else -> ArrayList()
			}
			var localAudios = LocalAudios(this, list)
			// Filtering happens after loading, so a filter never narrows the database query
			// itself. Only a non-empty filter is applied.
			if (!TextUtils.isEmpty(filter)) {
				localAudios = localAudios.filterAudios(filter) as LocalAudios
			}
			return localAudios
		}

	/**
	 * The modified queue is the stored recent-track list, which persistAudios overwrites. It is
	 * filtered the same way as defaultQueue.
	 */
	override val modifiedQueue: LocalAudios
		get() {
			var localAudios = LocalAudios(this, playlistDB.recentTracks)
			if (!TextUtils.isEmpty(filter)) {
				localAudios = localAudios.filterAudios(filter) as LocalAudios
			}
			return localAudios
		}

	override val audios: LocalAudios
		get() = LocalAudios(this, ArrayList())

	/**
	 * Wraps a loaded track list in the source type for the current section. Once the queue has
	 * been modified, the plain list is returned, because the section-specific extras no longer
	 * match it.
	 */
	fun createSource(audios: LocalAudios): AudioSource<*> {
		if (queueModified != 0) {
			return audios
		}
		return when (itemId) {
			LocalSection.DEFAULT.allSongs() -> {
				audios
			}
			LocalSection.DEFAULT.artist(), LocalSection.DEFAULT.genre() -> {
				val artist: String?
				val genre: String?
				val genreColumn: String?
				if (itemId == LocalSection.DEFAULT.genre()) {
					genre = title
					genreColumn = "composer"
					artist = null
				} else {
					artist = title
					genre = null
					genreColumn = null
				}
				AudiosWithAlbums(audios, AlbumItem.queryAlbums(filter,
						selection = artist,
						selectionArgs = genre,
						column = genreColumn,
						singleAlbumsSetting = isAlbumsTopSorted,
						searchOnline = true))
			}
			LocalSection.DEFAULT.playlist() -> {
				val title = title
				// A blank title or a playlist that cannot be found falls back to the bare list
				// instead of failing.
				if (title.isNullOrBlank()) {
					audios
				} else {
					val playlistData = PlaylistData.findPlaylist(this.title!!)
					if (playlistData != null) {
						PlaylistAudios(audios, playlistData)
					} else {
						audios
					}
				}
			}
			LocalSection.DEFAULT.album() -> {
				AudioAlbumCategory(audios)
			}
			else -> {
				audios
			}
		}
	}

	/**
	 * Any itemId outside the listed sections throws IllegalArgumentException. That includes -1,
	 * which restorePreviousState sets when there is nothing to go back to.
	 */
	override val iconRes: Int
		get() {
			return when (itemId) {
				LocalSection.DEFAULT.allSongs() -> R.attr.menu_ic_music
				LocalSection.DEFAULT.album(), LocalSection.DEFAULT.albums() -> R.attr.menu_ic_album
				LocalSection.DEFAULT.playlist(), LocalSection.DEFAULT.playlistFile(), LocalSection.DEFAULT.playlists() -> R.attr.menu_ic_playlist
				LocalSection.DEFAULT.artist(), LocalSection.DEFAULT.artists() -> R.attr.menu_ic_artist
				LocalSection.DEFAULT.genre(), LocalSection.DEFAULT.genres() -> R.attr.menu_ic_genre
				LocalSection.DEFAULT.folderPath(), LocalSection.DEFAULT.folderFile() -> R.attr.menu_ic_folder
				else -> throw IllegalArgumentException("Unknown ItemList")
			}
		}

	/**
	 * fromCallable defers the blocking defaultQueue load until subscription, so the caller's
	 * scheduler decides which thread runs it.
	 */
	override val queueObservable: Observable<AudioSource<*>>
		get() = Observable.fromCallable {
			createSource(defaultQueue)
		}

	// preferences
	constructor(pref: SharedPreferences) : this(item = App.pref.getInt("state.phone5.item", LocalSection.DEFAULT.allSongs()),
			title = pref.getString("state.phone5.title", null),
			filter = pref.getString("state.phone5.search", null),
			previousFragmentInSearch = pref.getString("state.phone5.previous_fragment", null),
			path = pref.getString("state.phone5.path", null),
			previousFilter = pref.getString("state.phone5.previous_filter", null),
			addValue = pref.getInt("state.phone5.can_be_modified", 1),
			scrollPositionList = pref.getArrayList("state.phone5scroll_position", null) {
				it?.toIntOrNull() ?: 0
			},
			scrollPaddingTopList = pref.getArrayList("state.phone5.scroll_padding_top", null) {
				it?.toIntOrNull() ?: 0
			},
			param = pref.getString("state.phone5.3_param", null),
			queueModified = pref.getInt("state.phone5.queue_modified", 0)) {
		// The stack is restored after the super and primary constructors run, because
		// previousStack is only initialised by then.
		previousStack.readPreferences(pref)
	}

	/**
	 * Null scroll lists are replaced with empty ones before reaching the base class. addValue
	 * defaults to 1 here, but to 0 in copyWith and PreviousData.
	 */
	constructor(item: Int,
			title: String? = null,
			filter: String? = null,
			previousFragmentInSearch: String? = null,
			path: String? = null,
			previousFilter: String? = null,
			addValue: Int = 1,
			scrollPositionList: ArrayList<Int>? = null,
			scrollPaddingTopList: ArrayList<Int>? = null,
			param: String? = null,
			queueModified: Int = 0) :
			super(itemId = item,
					pluginId = LocalPlugin.pluginId,
					title = title,
					filter = filter,
					previousFragmentInSearch = previousFragmentInSearch,
					previousFilter = previousFilter,
					scrollPositionList = scrollPositionList ?: ArrayList(),
					scrollPaddingTopList = scrollPaddingTopList ?: ArrayList(),
					queueModified = queueModified) {
		this.path = path
		this.addValue = addValue
		this.param = param
	}

	/**
	 * The table write runs asynchronously through io() and is not awaited. The method returns
	 * false right away, before the write has finished.
	 */
	override fun persistAudios(audios: AbsAudios<*>): Boolean {
		val localAudios = audios as LocalAudios
		Completable.fromCallable {
			if (false) {
				playlistDB.replaceTracks(localAudios.items, path!!.toLong(), true)
			} else {
				playlistDB.replaceRecentTracks(localAudios.items)
			}
		}
				.io()
				.subscribe()

		return false
	}

	override fun getActionController(fragment: AbsTracksFragment<*, *>): AbsTracksActionController {
		return MultipleActionLocalController(fragment)
	}

	override val isNavigable: Boolean
		get() = false

	/**
	 * Clears playlist table 0 in the background; the caller is not told when it finishes.
	 */
	override fun resetQueue() {
		Completable.fromCallable {
			playlistDB.clearPlaylistTable(0)
		}
				.io()
				.subscribeEmpty()
	}

	/**
	 * Selecting the section starts a fresh history, so back navigation cannot return to screens
	 * from an earlier visit.
	 */
	override fun onSelected() {
		previousStack.clear()
	}

	override fun describeContents(): Int {
		return 0
	}

	/**
	 * The order here must match the Parcel constructor: base fields, then path, addValue, param
	 * and the stack.
	 */
	override fun writeToParcel(dest: Parcel, flags: Int) {
		super.writeToParcel(dest, flags)
		dest.writeString(path)
		dest.writeInt(addValue)
		dest.writeString(param)
		dest.writeParcelable(previousStack, 0)
	}

	override fun toString(): String {
		return "LocalState(path=$path, addValue=$addValue) ${super.toString()}"
	}

	/**
	 * Writes the current position under the keys the SharedPreferences constructor reads, then
	 * writes the stack into the same editor. Nothing is committed here.
	 */
	override fun writeState(editor: SharedPreferences.Editor) {
		val stateEditor = editor.putString("state.phone5.title", title)
				.putInt("state.phone5.item", itemId)
				.putString("state.phone5.search", filter)
				.putString("state.phone5.previous_fragment", previousFragmentInSearch)
				.putString("state.phone5.previous_filter", previousFilter)
				.putString("state.phone5.path", path)
				.putInt("state.phone5.can_be_modified", addValue)

		stateEditor.putIterable("state.phone5scroll_position", scrollPositionList)
		stateEditor.putIterable("state.phone5.scroll_padding_top", scrollPaddingTopList)

		stateEditor.putString("state.phone5.3_param", param)
				.putInt("state.phone5.queue_modified", queueModified)

		previousStack.savePreferences(editor)
	}

	/**
	 * Peeks at the previous position without changing the stack, because
	 * restorePreviousState(false) uses lastOrNull instead of pop.
	 */
	override val previousState: LocalState?
		get() {
			return if (hasPreviousState) {
				restorePreviousState(false)
			} else {
				null
			}
		}

	override fun clone(): LocalState {
		return super.clone() as LocalState
	}

	/**
	 * True when a saved entry exists or the section has a parent list, so a detail screen can
	 * always go back.
	 */
	val hasPreviousState: Boolean
		get() = !previousStack.isEmpty() || subItemId != null

	/**
	 * With saveState true, the top entry is popped; with false, it is only read. The chosen
	 * entry's fields are copied onto a clone of this state. If the stack is empty, the clone keeps
	 * the current fields and only itemId changes, to the parent list section. Example: an artist
	 * detail with an empty stack yields a clone whose itemId is the artists section. With no
	 * parent either, itemId becomes -1.
	 */
	fun restorePreviousState(saveState: Boolean = true): LocalState? {
		val previousState = if (hasPreviousState) {
			if (saveState && !previousStack.isEmpty()) {
				previousStack.pop()
			} else {
				previousStack.lastOrNull()
			}?.let {
				clone().apply {
					itemId = it.item
					title = it.title
					path = it.path
					addValue = it.addValue
					param = it.param
					filter = it.filter
					previousFilter = it.previousFilter
					previousFragmentInSearch = it.previousFragmentInSearch
					queueModified = it.queueModified
				}
			}
		} else {
			null
		} ?: clone().apply {
			itemId = subItemId ?: -1
		}
		AppLogger.logDebug("#SaveState restorePreviousState($saveState, ${previousStack.size}), stack = $previousStack")
		return previousState
	}

	/**
	 * Captures every field that restorePreviousState copies back, so a push followed by a pop
	 * returns the same position.
	 */
	fun savePreviousData() {
		previousStack.push(PreviousData(item = itemId,
				title = title,
				path = path,
				addValue = addValue,
				param = param,
				filter = filter,
				previousFilter = previousFilter,
				previousFragmentInSearch = previousFragmentInSearch,
				queueModified = queueModified))
		AppLogger.logDebug("#SaveState savePreviousData(${previousStack.size}), stack = $previousStack")
	}

	/**
	 * Creates the next screen's state and, when isRestored is true, first pushes the current one
	 * so back navigation can return to it. Every field is replaced, and arguments left out take
	 * their defaults instead of current values. For example, copyWith(item = album(), title = "X")
	 * clears path, filter, param and queueModified and sets addValue to 0.
	 */
	fun copyWith(item: Int = -1,
			title: String? = null,
			path: String? = null,
			addValue: Int = 0,
			param: String? = null,
			filter: String? = null,
			previousFilter: String? = null,
			previousFragmentInSearch: String? = null,
			queueModified: Int = 0,
			isRestored: Boolean = true): LocalState {
		if (isRestored) {
			savePreviousData()
		}

		return clone().apply {
			itemId = item
			this.title = title
			this.path = path
			this.addValue = addValue
			this.param = param
			this.filter = filter
			this.previousFilter = previousFilter
			this.previousFragmentInSearch = previousFragmentInSearch
			this.queueModified = queueModified
		}
	}

	/**
	 * Only path is compared beyond the base class, so states that differ only in addValue, param
	 * or stack contents are equal. hashCode uses the same fields.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other == null || javaClass != other.javaClass) return false
		if (!super.equals(other)) return false

		other as LocalState

		if (path != other.path) return false

		return true
	}

	override fun hashCode(): Int {
		var result = super.hashCode()
		result = 31 * result + (path?.hashCode() ?: 0)
		return result
	}

}
