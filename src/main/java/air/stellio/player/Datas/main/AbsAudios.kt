/*
 * Holds an ordered track list with its state and serves as the observable audio source for lists
 * and playback. Subclasses supply the storage through getItem, size, removeItem and withItems. The
 * shared code builds subsets, filtered and shuffled copies through withItems, and edits the list
 * in place through removeItem followed by notifyChanged. When this list is the one PlayingService
 * is playing, removals and shuffles update the service's current position so the playing track
 * keeps its place. If the current track changes during playback, the service is asked to load it
 * again.
 */
package air.stellio.player.Datas.main

import air.stellio.player.App
import air.stellio.player.Datas.AudioSource
import air.stellio.player.Datas.DataList
import air.stellio.player.Datas.ScheduledObservable
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.actioncontroller.SingleActionListController
import air.stellio.player.Services.PlayingService
import air.stellio.player.Services.ServiceStarter
import air.stellio.player.vk.helpers.AudioLengthHelper

import android.content.Context
import android.content.Intent

import io.reactivex.functions.Function
import io.reactivex.Observable as RxObservable

import java.io.File
import java.util.Observable
import java.util.TreeMap
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

/**
 * Observers are java.util.Observable ones. notifyChanged sends no argument for whole-list changes,
 * while notifyItemChanged sends the position, so observers can tell the two apart.
 */
abstract class AbsAudios<ITEM : AbsAudio>(var state: AbsState<*>) : Observable(),
	AudioSource<AbsAudios<*>>, DataList, Cloneable {

	abstract val items: List<ITEM>
	abstract fun getItem(index: Int): ITEM

	fun getOrNull(index: Int): ITEM? {
		val size = size()
		// Returns null for any index outside 0 until size instead of reaching getItem, so for size
		// 3, index 3 gives null.
		return if (index < 0 || size <= index) null else getItem(index)
	}

	/**
	 * Flag i selects item i and the result keeps list order, so [true, false, true] gives items 0
	 * and 2. A true flag past the end of the list reaches getItem with an index out of range.
	 */
	fun getSelectedItems(selected: BooleanArray): List<ITEM> {
		val positions = ArrayList<Int>()
		var i = 0
		while (i < selected.size) {
			if (selected[i]) positions.add(i)
			i++
		}
		val audios = ArrayList<ITEM>()
		for (position in positions) {
			audios.add(getItem(position))
		}
		return audios
	}

	protected fun notifyChanged() {
		setChanged()
		notifyObservers()
	}

	/** Tells the observers that the track at position changed (the position is the argument). */
	fun notifyItemChanged(position: Int) {
		setChanged()
		notifyObservers(position)
	}

	abstract fun createActionController(fragment: BaseFragment, tagsEnabled: Boolean): SingleActionListController<*>?

	protected abstract fun withItems(items: List<ITEM>): AbsAudios<*>

	/**
	 * Returns a new list of the same kind built from the chosen items and leaves this list
	 * unchanged.
	 */
	fun selectSubset(selected: BooleanArray): AbsAudios<*> {
		return withItems(getSelectedItems(selected))
	}

	abstract fun copy(): AbsAudios<*>

	/**
	 * Object.clone is shallow, so state is cloned separately; changing the copy's state then
	 * leaves this list's state alone.
	 */
	public override fun clone(): AbsAudios<*> {
		val audios = super.clone() as AbsAudios<*>
		audios.state = audios.state.clone()
		return audios
	}

	override val audios: AbsAudios<*> get() = this

	abstract override fun size(): Int
	abstract fun moveItem(from: Int, to: Int, notify: Boolean)

	abstract fun insertItem(index: Int, item: ITEM, notify: Boolean)
	abstract fun insertAll(index: Int, items: List<*>)

	abstract fun indexOf(audio: AbsAudio?): Int

	abstract fun getUrlData(index: Int, allowRemote: Boolean = false, allowCache: Boolean = true): ScheduledObservable<UrlData<*>>

	private class LengthResolver internal constructor(private val audio: AbsAudio) :
		Function<UrlData<*>, RxObservable<Int>> {
		// File.length also reports 0 for a missing file, so both cases skip the bitrate estimate.
		private fun getLength(path: String): Int {
			val length = File(path).length()
			if (length == 0L) return 0

			return AudioLengthHelper.estimateBitrate(audio.bitrate, length).toInt()
		}

		// Stores the result through audio.setRating as a side effect. An empty or missing local file gives
		// 0 without calling ratingOf.
		override fun apply(urlData: UrlData<*>): RxObservable<Int> {
			return if (!urlData.isRemote) {
				val length = getLength(urlData.url)
				audio.setRating(length)
				RxObservable.just(length)
			} else {
				// the remote length is requested lazily, on subscription
				RxObservable.fromCallable(Callable {
					val length = AudioLengthHelper.lengthOf(urlData.url)
					val size: Int
					if (length == 0L) size = 0
					else size = AudioLengthHelper.estimateBitrate(audio.bitrate, length).toInt()
					audio.setRating(size)
					size
				})
			}
		}
	}

	/**
	 * Returns trackNumber at once unless it is -1 and the track is not explicit. Otherwise it
	 * fetches URL data with the cache off and resolves it through LengthResolver, which also
	 * stores the result on the track. Emission is delayed by 100 ms.
	 */
	fun getDurationOrLoad(position: Int): ScheduledObservable<Int> {
		val audio = getItem(position)
		val trackNumber = audio.trackNumber
		return if (trackNumber == -1 && !audio.isExplicit) {
			val observable = getUrlData(position, allowCache = false)
				.observable
				.flatMap(LengthResolver(audio))
				.delay(100L, TimeUnit.MILLISECONDS)
			ScheduledObservable(observable, true)
		} else ScheduledObservable.fromValue(trackNumber)
	}

	abstract fun addAll(items: List<*>)

	fun applyShuffle(shuffledPositions: ArrayList<Int>, keepCurrent: Boolean): AbsAudios<*> {
		val size = size()
		// An empty list is returned as is, not copied through withItems.
		if (size == 0) return this
		val itemsSize = shuffledPositions.size
		val items = ArrayList<ITEM>(itemsSize)
		// Item i is keyed by shuffledPositions[i], and the TreeMap yields its values in ascending
		// key order, so item i lands at the rank of its key. For example, [2,0,1] on A,B,C gives
		// B,C,A. Items past the list are skipped, a repeated key keeps the later item, and items
		// not covered are appended in their order.
		if (keepCurrent) {
			val treeMap = TreeMap<Int, ITEM>()
			for (i in 0 until itemsSize) {
				val index = shuffledPositions[i]
				if (i >= size) break
				treeMap[index] = getItem(i)
			}
			items.addAll(treeMap.values)
			if (itemsSize < size) {
				for (i in itemsSize until size) {
					items.add(getItem(i))
				}
			}
			val controller = PlayingService
			// When the current position lies within the list, the playing item's new index is
			// looked up and written back to the service. If it is not found, the position is left
			// unchanged.
			val newPlayingPosition =
				if (size > controller.currentPosition) items.indexOf(getItem(controller.currentPosition)) else -1
			if (newPlayingPosition != -1) {
				controller.currentPosition = newPlayingPosition
			}
		} else {
			// Takes the items at the listed positions in order, so [2,0,1] on A,B,C gives C,A,B;
			// each position must lie within the list.
			for (i in 0 until itemsSize) {
				val index = shuffledPositions[i]
				items.add(getItem(index))
			}
		}
		return withItems(items)
	}

	abstract fun replaceItems(other: AbsAudios<ITEM>)

	/**
	 * Matches title, album or performer, ignoring case. A null field never matches, a null filter matches
	 * every item, and at most maxCount items are kept.
	 */
	fun filterAudiosWithArtist(filterText: String?, maxCount: Int = Int.MAX_VALUE): AbsAudios<*> {
		val filtered = ArrayList<ITEM>()
		val query = filterText?.toLowerCase() ?: ""

		var i = 0
		val size = size()
		while (i < size) {
			val audio = getItem(i)
			val matches: Boolean
			matches = with(audio.title.toLowerCase().contains(query)) {
				this || listOf(audio.album, audio.artist).any { it != null && it.toLowerCase().contains(query) }
			}
			if (matches) {
				filtered.add(audio)
				// The limit is checked after adding, so a maxCount of 0 or less still keeps the
				// first match.
				if (filtered.size >= maxCount) {
					break
				}
			}
			i++
		}
		return withItems(filtered)
	}

	/**
	 * The position is adjusted before the removal because adjustIndexAfterRemove compares against
	 * the size before removal. The current track is read before and after the removal to see
	 * whether it changed.
	 */
	fun removeAt(position: Int) {
		val controller = PlayingService
		val previousAudio = controller.currentAudio
		if (this === controller.audios) {
			controller.currentPosition = adjustIndexAfterRemove(position, size())
		}
		removeItem(position)
		if (this === controller.audios && previousAudio != controller.currentAudio && controller.isPlaying) {
			// asks the service to load the current track again
			val context: Context = App.instance
			val action = "air.stellio.player.action.load"
			AppLogger.logDebug("sendMessagePlayingServiceForeground $action")
			val intent = Intent(context, PlayingService::class.java).setAction(action)
			// When services cannot be started now, ServiceStarter retries through the app handler
			// after 1.5 s.
			if (App.instance.canRunServices()) {
				context.startService(intent)
			} else {
				App.handler.postDelayed(ServiceStarter(context, intent), 1500L)
			}
		}
		notifyChanged()
	}

	fun removeSelected(selected: BooleanArray) {
		val controller = PlayingService
		// The position is tracked for every call but is written back only when this is the playing
		// list.
		var newPosition = controller.currentPosition
		val currentTrack = controller.currentAudio
		var removeCount = 0
		for (i in selected.indices) {
			if (selected[i]) {
				// Each earlier removal shifts later items down, so selecting 1 and 3 removes index
				// 1 and then index 2. newPosition drops by one for each removed item before it, or
				// when it sits at the current last index and is not 0.
				val index = i - removeCount
				if (index < newPosition || newPosition == size() - 1 && newPosition != 0) newPosition--
				removeItem(index)
				removeCount++
			}
		}
		if (this === controller.audios) {
			controller.currentPosition = newPosition
			if (currentTrack != controller.currentAudio && controller.isPlaying) {
				// asks the service to load the current track again
				val context: Context = App.instance
				val action = "air.stellio.player.action.load"
				AppLogger.logDebug("sendMessagePlayingServiceForeground $action")
				val intent = Intent(context, PlayingService::class.java).setAction(action)
				if (App.instance.canRunServices()) {
					context.startService(intent)
				} else {
					App.handler.postDelayed(ServiceStarter(context, intent), 1500L)
				}
			}
		}
		notifyChanged()
	}

	fun filterAudios(filterText: String?, maxCount: Int = Int.MAX_VALUE): AbsAudios<*> {
		val filtered = ArrayList<ITEM>()
		val query = filterText?.toLowerCase() ?: ""
		val length = size()
		for (index in 0 until length) {
			val audio = getItem(index)
			if (audio.title.toLowerCase().contains(query)) {
				filtered.add(audio)
				// Stops at maxCount the same way as filterAudiosWithArtist, so the first match is
				// always kept.
				if (filtered.size >= maxCount) {
					break
				}
			}
		}
		return withItems(filtered)
	}

	open fun onChange() {}

	/**
	 * Only removes the item. Callers update the current position and notify observers themselves,
	 * as removeAt and removeSelected do.
	 */
	protected abstract fun removeItem(index: Int)

	companion object {
		// Examples: with current 3, removing 1 gives 2. With current 3 and size 6, removing 5
		// leaves 3. With current 5 and size 6, removing 5 gives 4. With current 0, the result is
		// always 0.
		fun adjustIndexAfterRemove(index: Int, size: Int): Int {
			val currentIndex = PlayingService.currentPosition
			return if (index < currentIndex || currentIndex == size - 1 && currentIndex != 0) {
				currentIndex - 1
			} else {
				currentIndex
			}
		}

		// Tracks the current position. Moving 1 to 4 with current 3 gives 2, and moving 4 to 1 with
		// current 2 gives 3.
		fun adjustIndexAfterMove(from: Int, to: Int): Int {
			val currentIndex = PlayingService.currentPosition
			return when {
				currentIndex == from -> to

				// moved from before to after
				to > from && currentIndex > from && currentIndex <= to -> currentIndex - 1

				// moved from after to before
				to < from && currentIndex < from && currentIndex >= to -> currentIndex + 1

				else -> currentIndex
			}
		}
	}
}
