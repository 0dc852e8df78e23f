/*
 * Holds the navigation state for the VK section: which list item is shown, the owner id, second id
 * and access hash it targets, and a stack of earlier states for going back. The integer itemId
 * decides behaviour everywhere: titles, icons, whether a list is cached locally, and which API
 * call or database query supplies its tracks through getTracksByItem and getQueueObservable. The
 * state is stored in three forms that must agree field by field: SharedPreferences (the
 * preferences constructor and writeState), Parcel (the parcel constructor and writeToParcel), and
 * the nested PreviousDataStack, which writes itself to both. Navigation runs through copyWith,
 * which pushes the current values before returning a modified clone, and restorePrevious, which
 * pops or peeks that stack.
 */
package air.stellio.player.vk.plugin

import air.stellio.player.App
import air.stellio.player.Datas.AudioSource
import air.stellio.player.Datas.main.AbsAudios
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Datas.states.getArrayList
import air.stellio.player.Datas.states.putIterable
import air.stellio.player.Fragments.AbsTracksFragment
import air.stellio.player.Helpers.actioncontroller.AbsTracksActionController
import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.io
import air.stellio.player.Utils.subscribeEmpty
import air.stellio.player.vk.api.VkApi
import air.stellio.player.vk.api.model.PlaylistVk
import air.stellio.player.vk.api.model.VkAudio
import air.stellio.player.vk.data.VkAccount
import air.stellio.player.vk.data.VkPlaylistSource
import air.stellio.player.vk.helpers.MultipleActionVkController
import air.stellio.player.vk.helpers.VkDB
import air.stellio.player.vk.helpers.VkDbScheduler

import android.content.SharedPreferences
import android.os.Parcel
import android.os.Parcelable

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.functions.Function

import java.util.ArrayList
import java.util.Stack

class VkState : AbsState<VkAudios> {

    /**
     * ownerId is the raw stored owner, and 0 means unset. effectiveOwnerId substitutes the account
     * for items 0, 1, 7 and 8, so API requests read effectiveOwnerId rather than this field.
     */
    var ownerId = 0L
    /**
     * secondId and accessHash go with the owner to VkApi.getPlaylistVk and are reset by
     * clearItemData. They can only be set inside this class, through the constructors, copyWith
     * and restorePrevious.
     */
    var secondId = 0L
        private set
    var accessHash: String? = null
        private set
    /**
     * Exposed through isReadOnly, and compared in equals and hashCode together with ownerId and
     * secondId.
     */
    private var readOnly = false
    /**
     * Holds earlier states for back navigation. It is restored from preferences or a parcel and
     * emptied by onSelected.
     */
    private var previousStack = PreviousDataStack()

    /**
     * Restores the last saved state from the "state.vk5.*" keys that writeState writes. The two
     * scroll lists start empty here, and missing keys give item 0 with both ids 0.
     */
    constructor(pref: SharedPreferences) : super(
        pref.getInt("state.vk5.item", 0),
        VkPlugin.pluginPackage,
        pref.getString("state.vk5.title", null),
        pref.getString("state.vk5.search", null),
        pref.getString("state.vk5.prev_fragment", null),
        pref.getString("state.vk5.prev_filter", null),
        ArrayList(),
        ArrayList(),
        pref.getInt("state.vk5.queue_modified", 0)
    ) {
        ownerId = pref.getLong("state.vk5.id", 0L)
        secondId = pref.getLong("state.vk5.id2", 0L)
        accessHash = pref.getString("state.vk5.access_hash", null)
        readOnly = pref.getBoolean("state.vk5.read_only", false)

        // Fills the back stack from its own parallel preference lists. It stays empty unless every
        // list is present with matching sizes.
        previousStack.readPreferences(pref)
    }

    /**
     * Builds a fresh state for a given item. Null scroll lists become empty lists, so the base
     * class never receives null.
     */
    constructor(
        itemId: Int,
        itemTitle: String? = null,
        itemFilter: String? = null,
        itemOwnerId: Long = 0L,
        itemSecondId: Long = 0L,
        itemReadOnly: Boolean = false,
        itemPreviousFragmentInSearch: String? = null,
        itemPreviousFilter: String? = null,
        itemScrollPositionList: ArrayList<Int>? = null,
        itemScrollPaddingTopList: ArrayList<Int>? = null,
        itemAccessHash: String? = null,
        itemQueueModified: Int = 0
    ) : super(
        itemId,
        VkPlugin.pluginPackage,
        itemTitle,
        itemFilter,
        itemPreviousFragmentInSearch,
        itemPreviousFilter,
        itemScrollPositionList ?: ArrayList(),
        itemScrollPaddingTopList ?: ArrayList(),
        itemQueueModified
    ) {
        this.ownerId = itemOwnerId
        this.secondId = itemSecondId
        this.accessHash = itemAccessHash
        this.readOnly = itemReadOnly
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, after the base class has read
     * its own part. Reordering either side would misread every later value.
     */
    protected constructor(parcel: Parcel) : super(parcel) {
        ownerId = parcel.readLong()
        secondId = parcel.readLong()
        readOnly = parcel.readByte().toInt() == 1
        accessHash = parcel.readString()

        // A null parcelable read falls back to an empty stack, so hasPrevious and pushCurrent keep
        // working.
        previousStack = parcel.readParcelable<PreviousDataStack>(PreviousDataStack::class.java.classLoader)
            ?: PreviousDataStack()
    }

    // Lists whose loaded tracks are not stored as positions in the local database
    private val isServerBacked: Boolean
        get() = isTemporary ||
                when (itemId) {
                    // For these items and for every cached list, storeTracksIfNeeded returns the
                    // network stream untouched. Loading them therefore never calls savePositions.
                    7, 21, 22, 15, 16, 17, 18 ->
                        true
                    else -> false
                }

    /**
     * The subtitle text comes from VkPluginItems, keyed by itemId.
     */
    override val subtitle: String?
        get() = VkPluginItems.getStringById(itemId)

    /**
     * Only item 26 can count as unmodified, and then only when the base class agrees.
     */
    override val isUnmodified: Boolean get() = super.isUnmodified && itemId == 26

    // Track lists; playlists (1, 10, 13), friends (2, 9, 19, 24) and groups (3, 12, 20, 25) are not
    override fun isTracksState(): Boolean = super.isTracksState() ||
            itemId in listOf(0, 6, 7, 8, 11, 14, 15, 16, 17, 18, 21, 22, 23, 26)

    /**
     * A state is temporary exactly when it is a cached list (6, 8, 11, 14 or 23). That also makes
     * it server backed in isServerBacked.
     */
    override val isTemporary: Boolean
        get() = isCachedList

    /**
     * Navigation is allowed only when no search fragment is recorded to return to.
     */
    override val isNavigable: Boolean
        get() = previousFragmentInSearch == null

    /**
     * Search is offered only on items 17 and 18, and only when the "searchbitrate" preference is
     * true; it defaults to false.
     */
    override val isSearchable: Boolean
        get() = (itemId == 18 || itemId == 17) && App.pref.getBoolean("searchbitrate", false)

    /**
     * Fixed titles win for known items. Playlist items 1, 10 and 13 prefer the stored title, and
     * every other item falls through to title, which may be null. For example, item 10 with a null
     * title gives the Playlists string.
     */
    override val baseTitle: String? get() {
        when (itemId) {
            0, 7, 8 -> return ResourcesHelper.getString(R.string.My_music)
            1, 10, 13 -> {
                return title ?: ResourcesHelper.getString(R.string.Playlists)
            }
            6 -> return ResourcesHelper.getString(R.string.saved)
            15 -> return ResourcesHelper.getString(R.string.recommended)
            16 -> return ResourcesHelper.getString(R.string.popular)
            17 -> return ResourcesHelper.getString(R.string.search)
            18 -> return ResourcesHelper.getString(R.string.My_music)
            21,
            22,
            23 -> return ResourcesHelper.getString(R.string.news)
        }

        return title
    }

    override val stateName: String
        get() = App.instance.getString(R.string.nothing_found_pull)

    /**
     * Items 7, 21 and 22 are the news lists. Item 23 shares their title and icon but is counted as
     * cached instead.
     */
    val isNewsList: Boolean
        get() = itemId == 22 || itemId == 21 || itemId == 7

    /**
     * Cached lists are read from the local database by getSavedTracks rather than the network.
     * Only they can restore a queue through isNeedRestoreQueue or build a non-empty defaultQueue.
     */
    val isCachedList: Boolean
        get() = itemId == 6 || itemId == 8 || itemId == 11 || itemId == 14 || itemId == 23

    /**
     * Items 0, 1, 7 and 8 with ownerId 0 resolve to the logged-in account. For example, item 0
     * with ownerId 0 gives VkAccount.getInstance().userId, while item 2 with ownerId 0 stays 0.
     */
    val effectiveOwnerId: Long
        get() = if ((itemId != 0 && itemId != 1 && itemId != 7 && itemId != 8)
            || ownerId != 0L
        ) {
            ownerId
        } else {
            VkAccount.getInstance().userId
        }

    /**
     * Items 17 and 19 label themselves with the filter text, and other items with the base title.
     * The label is also the key passed to getAudiosByType, savePositions and getPositionAudios, so
     * changing it changes which stored tracks are found.
     */
    override val label: String?
        get() =
            if (itemId == 17 || itemId == 19) {
                filter
            } else super.title

    val isReadOnly get() = readOnly

    val hasPrevious: Boolean
        get() = !previousStack.isEmpty()

    /**
     * Peeks at the top entry without removing it. Reading this property repeatedly gives the same
     * state and leaves the stack unchanged.
     */
    override val previousState: VkState?
        get() {
            if (hasPrevious) {
                return restorePrevious(false)
            }
            return null
        }

    /**
     * Always an empty list bound to this state.
     */
    override val audios: VkAudios
        get() = VkAudios(this, arrayListOf())

    /**
     * Whatever persistAudios last wrote into the current VK table.
     */
    override val modifiedQueue: VkAudios
        get() = VkAudios(this, VkDB.instance.currentAudios)

    /**
     * For cached lists, each read of this property queries the database synchronously. Other items
     * start with an empty queue, which queueObservable fills.
     */
    override val defaultQueue: VkAudios
        get() {
            return VkAudios(
                this,
                if (isCachedList) getSavedTracks(
                    this
                ) else ArrayList()
            )
        }

    /**
     * Every item that can be shown must map here. Any other id throws IllegalArgumentException
     * when the icon is requested.
     */
    override val iconRes: Int
        get() = when (itemId) {
            0,
            7,
            8 -> R.attr.menu_ic_music
            1,
            10,
            13,
            26 -> R.attr.menu_ic_playlist
            2,
            9,
            11,
            19,
            24 -> R.attr.menu_ic_friend
            3,
            12,
            14,
            20,
            25 -> R.attr.menu_ic_group
            6 -> R.attr.menu_ic_saved
            15 -> R.attr.menu_ic_recommended
            16 -> R.attr.menu_ic_popular
            17, 18 -> R.attr.menu_ic_search
            21,
            22,
            23 -> R.attr.menu_ic_news
            else -> throw IllegalArgumentException("Unknown ItemList, item = $itemId")
        }

    /**
     * Track screens for every VK state use the multiple-action controller.
     */
    override fun getActionController(fragment: AbsTracksFragment<*, *>):
            AbsTracksActionController =
        MultipleActionVkController(fragment)

    /**
     * An unedited item 26 loads its playlist directly inside getQueueObservable. Every other case
     * goes through getTracksByItem and wraps the list in VkAudios.
     */
    override val queueObservable: Observable<AudioSource<*>>
        get() = getQueueObservable {
            getTracksByItem(this).map { t -> VkAudios(this, t) }
        }

    /**
     * Resets the fields that the item's group uses while keeping itemId. Ids not listed here are
     * left untouched.
     */
    fun clearItemData() {
        when (itemId) {
            0,
            1,
            6,
            7,
            8,
            15,
            21,
            22 -> {
                // This group resets the owner, title, readOnly, filter and search-return fragment,
                // but keeps secondId and accessHash.
                ownerId = 0
                title = null
                readOnly = false
                filter = null
                previousFragmentInSearch = null
            }
            2,
            3,
            9,
            12,
            11,
            14 -> {
                // Items with friend and group icons keep owner, title and filter, and drop only
                // secondId, accessHash and readOnly.
                secondId = 0
                accessHash = null
                readOnly = false
            }

            17,
            18 -> {
                // Search items 17 and 18 keep their filter, so the query survives, while the ids,
                // hash, title and readOnly are cleared.
                ownerId = 0
                secondId = 0
                accessHash = null
                title = null
                readOnly = false
            }
        }
    }

    /**
     * Non-cached lists never restore a saved queue, whatever the base class says.
     */
    override val isNeedRestoreQueue: Boolean
        get() = isCachedList && super.isNeedRestoreQueue

    /**
     * Captures every field that restorePrevious writes back, including queueModified. A field that
     * must survive back navigation has to be added here, in PreviousData, and in its parcel and
     * preference code.
     */
    fun pushCurrent() {
        previousStack.push(
            PreviousData(
                itemId,
                title,
                ownerId,
                secondId,
                accessHash,
                readOnly,
                filter,
                previousFragmentInSearch,
                queueModified
            )
        )
    }

    /**
     * Pushes a bare entry for item 1 with every other field at its default. Restoring it yields
     * item 1 with ownerId 0, so effectiveOwnerId becomes the account id and baseTitle falls back
     * to the Playlists string.
     */
    fun pushEmptyPrevious() {
        previousStack.push(PreviousData(1))
    }

    /**
     * Selecting this state discards all back history.
     */
    override fun onSelected() {
        previousStack.clear()
    }

    /**
     * Covers are restored for items 0, 6, 8, 11 and 14; the news cache item 23 is not among them.
     */
    override val isNeedRestoreCover: Boolean
        get() = itemId == 8 || itemId == 0 || itemId == 11 || itemId == 14 || itemId == 6

    /**
     * Clears the current VK table on VkDbScheduler. This call returns before the clearing runs.
     */
    override fun resetQueue() {
        Completable.fromAction { VkDB.instance.clearCurrentVkTable() }
            .io(VkDbScheduler.get()).subscribeEmpty()
    }

    /**
     * With withRemove true the top entry is popped; with false it is only read, which is how
     * previousState peeks. The result is a clone of this state with the saved fields written over
     * it, or null when the stack is empty.
     */
    fun restorePrevious(withRemove: Boolean = true): VkState? {
        if (hasPrevious) {

            val prevStateData =
                if (withRemove) {
                    previousStack.pop()
                } else {
                    previousStack.last()
                }

            if (prevStateData != null) {
                return clone().apply {
                    itemId = prevStateData.item
                    title = prevStateData.title
                    ownerId = prevStateData.id
                    secondId = prevStateData.secondId
                    accessHash = prevStateData.accessHash
                    readOnly = prevStateData.readOnly
                    filter = prevStateData.filter
                    previousFragmentInSearch = prevStateData.previousFragmentInSearch
                    queueModified = prevStateData.queueModified
                }
            }
        }
        return null
    }

    // Optionally remembers the current state, then returns a copy set to the given item
    fun copyWith(
        item: Int = -1,
        title: String? = null,
        ownerId: Long = 0L,
        secondId: Long = 0L,
        accessHash: String? = null,
        readOnly: Boolean = false,
        filter: String? = null,
        previousFragmentInSearch: String? = null,
        savePrevious: Boolean = true,
        queueModified: Int = 0
    ): VkState {
        // The push happens on this state before clone() runs, so the entry is already on this
        // state's stack when the copy is taken.
        if (savePrevious) {
            pushCurrent()
        }
        // Every listed field is overwritten, so arguments left at their defaults reset values. For
        // example, copyWith(17, filter = "x") gives ownerId 0 and a null title even if this state
        // had values.
        val state = clone()
        state.itemId = item
        state.title = title
        state.ownerId = ownerId
        state.secondId = secondId
        state.accessHash = accessHash
        state.readOnly = readOnly
        state.filter = filter
        state.previousFragmentInSearch = previousFragmentInSearch
        state.queueModified = queueModified
        return state
    }

    /**
     * Casts the base-class copy back to VkState, so callers can set the VK fields on it.
     */
    public override fun clone(): VkState = super.clone() as VkState

    // A playlist loads from the API and falls back to the cached copy on network errors
    fun getQueueObservable(elseAction: () -> Observable<AudioSource<*>>)
            : Observable<AudioSource<*>> = if (queueModified != 0 || itemId != 26) {
        // Edited queues and every item other than 26 use the supplied action. Only an unedited
        // item 26 queue is fetched here.
        elseAction()
    } else {
        VkApi.getPlaylistVk(effectiveOwnerId, secondId, accessHash)
            .map {
                // Each successful fetch is written to the database, so the error branch below can
                // serve it later.
                VkDB.instance.savePlaylist(it)
                it
            }
            .onErrorResumeNext(Function<Throwable, Observable<PlaylistVk>> {
                // An IllegalStateException passes through unchanged. Any other error is answered
                // from the stored playlist, and if none is stored the original error is rethrown
                // inside the callable.
                if (it is IllegalStateException)
                    Observable.error(it)
                else
                    Observable.fromCallable {
                        VkDB.instance.getPlaylist(secondId, effectiveOwnerId) ?: throw it
                    }
            })
            .flatMap { playlistVkAudio ->
                val it = playlistVkAudio.audios!!.toMutableList()
                // The playlist's audio list is asserted non-null and copied into a mutable list.
                // The source keeps both the tracks and the playlist object.
                Observable.just(VkPlaylistSource(VkAudios(this, it), playlistVkAudio))
            }
    }

    /**
     * Adds ownerId, secondId and readOnly to the base comparison, and only objects of exactly this
     * class can be equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        if (!super.equals(other)) return false

        other as VkState

        if (ownerId != other.ownerId) return false
        if (secondId != other.secondId) return false
        return readOnly == other.readOnly
    }

    /**
     * Hashes the same three fields that equals compares, so the two stay consistent. A field added
     * to equals must be added here too.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + ownerId.hashCode()
        result = 31 * result + secondId.hashCode()
        result = 31 * result + readOnly.hashCode()
        return result
    }

    override fun toString(): String {
        return "VkStateData{" +
                "id='" + ownerId + '\''.toString() +
                ", secondId='" + secondId + '\''.toString() +
                ", accessHash='" + accessHash + '\''.toString() +
                ", readOnly=" + readOnly +
                "} " + super.toString()
    }

    /**
     * Writes in the order the parcel constructor reads: base fields, ownerId, secondId, readOnly
     * as one byte, accessHash, then the back stack.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)

        dest.writeLong(ownerId)
        dest.writeLong(secondId)
        dest.writeByte((if (readOnly) 1 else 0).toByte())
        dest.writeString(accessHash)
        dest.writeParcelable(previousStack, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * These keys must match the ones read by the preferences constructor. The back stack then
     * writes or removes its own keys on the same editor.
     */
    override fun writeState(edit: SharedPreferences.Editor) {
        edit.putString("state.vk5.title", title)
            .putInt("state.vk5.item", itemId)
            .putString("state.vk5.search", filter)
            .putLong("state.vk5.id2", secondId)
            .putLong("state.vk5.id", ownerId)
            .putBoolean("state.vk5.read_only", readOnly)
            .putString("state.vk5.prev_fragment", previousFragmentInSearch)
            .putString("state.vk5.access_hash", accessHash)
            .putInt("state.vk5.queue_modified", queueModified)

        previousStack.writePreferences(edit)
    }

    /**
     * Writes the list into the current VK table on VkDbScheduler and returns true at once, before
     * the write has run. The cast happens inside the action, so a non-VK list fails there rather
     * than in this call.
     */
    override fun persistAudios(audios: AbsAudios<*>): Boolean {
        Completable.fromAction {
            VkDB.instance.setCurrent((audios as VkAudios).list, true)
        }.io(VkDbScheduler.get())
            .subscribeEmpty()
        return true
    }

    /**
     * One back-stack entry, holding the fields restorePrevious writes back. id carries the owner
     * id, and item defaults to -1.
     */
    class PreviousData(
        val item: Int = -1,
        val title: String? = null,
        val id: Long = 0L,
        val secondId: Long = 0L,
        val accessHash: String? = null,
        val readOnly: Boolean = false,
        val filter: String? = null,
        val previousFragmentInSearch: String? = null,
        val queueModified: Int = 0
    ) : Parcelable {

        /**
         * Reads fields in the order writeToParcel writes them. readOnly is stored as a byte, and
         * any nonzero value means true.
         */
        constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readString(),
            parcel.readByte() != 0.toByte(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt()
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(item)
            parcel.writeString(title)
            parcel.writeLong(id)
            parcel.writeLong(secondId)
            parcel.writeString(accessHash)
            parcel.writeByte((if (readOnly) 1 else 0).toByte())
            parcel.writeString(filter)
            parcel.writeString(previousFragmentInSearch)
            parcel.writeInt(queueModified)
        }

        override fun describeContents(): Int = 0

        /**
         * Compares all nine fields, matching the ones hashCode combines.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            if (other !is PreviousData) return false

            if (item != other.item) return false
            if (title != other.title) return false
            if (id != other.id) return false
            if (secondId != other.secondId) return false
            if (accessHash != other.accessHash) return false
            if (readOnly != other.readOnly) return false
            if (filter != other.filter) return false
            if (previousFragmentInSearch != other.previousFragmentInSearch) return false
            if (queueModified != other.queueModified) return false

            return true
        }

        override fun hashCode(): Int {
            var result = item
            result = 31 * result + (title?.hashCode() ?: 0)
            result = 31 * result + id.hashCode()
            result = 31 * result + secondId.hashCode()
            result = 31 * result + (accessHash?.hashCode() ?: 0)
            result = 31 * result + (if (readOnly) 1 else 0)
            result = 31 * result + (filter?.hashCode() ?: 0)
            result = 31 * result + (previousFragmentInSearch?.hashCode() ?: 0)
            result = 31 * result + queueModified
            return result
        }

        override fun toString(): String {
            return "PreviousData(item=$item, title=$title, id=$id, secondId=$secondId, accessHash=$accessHash, readOnly=$readOnly, filter=$filter, previousFragmentInSearch=$previousFragmentInSearch, queueModified=$queueModified)"
        }

        /**
         * The companion is named CREATOR, the name Android looks up to rebuild a Parcelable; the
         * stack's createTypedArray call passes it explicitly.
         */
        companion object CREATOR : Parcelable.Creator<PreviousData> {
            override fun createFromParcel(parcel: Parcel): PreviousData = PreviousData(parcel)
            override fun newArray(size: Int): Array<PreviousData?> = arrayOfNulls(size)
        }
    }

    /**
     * A java.util.Stack of entries that can also be written to a parcel and to preferences. Index
     * 0 is the bottom and the last index is the top.
     */
    class PreviousDataStack : Stack<PreviousData>, Parcelable {

        constructor()

        /**
         * A null or empty array leaves the stack empty. Otherwise items are added in array order,
         * so the entry written last becomes the top again.
         */
        constructor(parcel: Parcel) : this() {
            val toItems = parcel.createTypedArray(PreviousData.CREATOR)
            if (toItems != null && toItems.isNotEmpty()) {
                addAll(toItems.toList())
            }
        }

        /**
         * Writes entries in index order, bottom to top. An empty stack writes a single 0, which
         * createTypedArray reads as an array of length zero, so both branches stay readable by the
         * parcel constructor.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            if (!isEmpty()) {
                parcel.writeTypedArray(Array(size) { i -> this[i] }, 0)
            } else {
                parcel.writeInt(0)
            }
        }

        /**
         * Rebuilds entries from nine parallel lists, with the item list setting the count.
         * Unparsable numbers become 0 and unparsable booleans false. Index 0 is pushed first, so
         * saved order holds: lists [A, B] give a stack with B on top.
         */
        fun readPreferences(pref: SharedPreferences) {
            val itemsList = pref.getArrayList("state.vk5.previous_item_list", null) { it?.toIntOrNull() ?: 0 }
            val count = itemsList?.size ?: 0
            if (count > 0) {
                val titlesList = pref.getArrayList("state.vk5.previous_title_list", null) { it }
                val idsList = pref.getArrayList("state.vk5.previous_id_list", null) { it?.toLongOrNull() ?: 0L }
                val secondIdsList =
                    pref.getArrayList("state.vk5.previous_second_id_list", null) { it?.toLongOrNull() ?: 0L }
                val accessHashesList =
                    pref.getArrayList("state.vk5.previous_access_hash_list", null) { it }
                val readOnlysList =
                    pref.getArrayList("state.vk5.previous_read_only_list", null) { it?.toBoolean() ?: false }
                val filtersList =
                    pref.getArrayList("state.vk5.previous_filter_list", null) { it }
                val prevFragmentInSearchList =
                    pref.getArrayList("state.vk5.previous_fragment_in_search_list", null) { it }
                val queueModifiedList =
                    pref.getArrayList("state.vk5.previous_queue_modified_list", null) { it?.toIntOrNull() ?: 0 }
                // All or nothing: if any list is missing, or its size differs from the item count,
                // no entry is pushed and the stack is left as it was.
                if (titlesList != null
                    && count == titlesList.size
                    && idsList != null
                    && count == idsList.size
                    && secondIdsList != null
                    && count == secondIdsList.size
                    && accessHashesList != null
                    && count == accessHashesList.size
                    && readOnlysList != null
                    && count == readOnlysList.size
                    && filtersList != null
                    && count == filtersList.size
                    && prevFragmentInSearchList != null
                    && count == prevFragmentInSearchList.size
                    && queueModifiedList != null
                    && count == queueModifiedList.size
                ) {

                    for (i in 0 until count) {
                        push(
                            PreviousData(
                                item = itemsList!![i],
                                title = titlesList.getOrNull(i),
                                id = idsList[i],
                                secondId = secondIdsList[i],
                                accessHash = accessHashesList[i],
                                readOnly = readOnlysList[i],
                                filter = filtersList[i],
                                previousFragmentInSearch = prevFragmentInSearchList[i],
                                queueModified = queueModifiedList[i]
                            )
                        )
                    }
                }
            }
        }

        /**
         * Each list is written in iteration order, bottom to top, so readPreferences restores the
         * same order.
         */
        fun writePreferences(editor: SharedPreferences.Editor) {
            if (!isEmpty()) {

                editor.putIterable(
                    "state.vk5.previous_second_id_list",
                    map { it?.secondId })

                editor.putIterable(
                    "state.vk5.previous_item_list",
                    map { it?.item })

                editor.putIterable(
                    "state.vk5.previous_title_list",
                    map { it?.title })

                editor.putIterable(
                    "state.vk5.previous_id_list",
                    map { it?.id })

                editor.putIterable(
                    "state.vk5.previous_access_hash_list",
                    map { it?.accessHash })

                editor.putIterable(
                    "state.vk5.previous_read_only_list",
                    map { it?.readOnly })

                editor.putIterable(
                    "state.vk5.previous_filter_list",
                    map { it?.filter })

                editor.putIterable(
                    "state.vk5.previous_fragment_in_search_list",
                    map { it?.previousFragmentInSearch })

                editor.putIterable(
                    "state.vk5.previous_queue_modified_list",
                    map { it?.queueModified })
            } else {
                // An empty stack removes every key, so an older history is not restored on the
                // next start.
                editor.remove("state.vk5.previous_second_id_list")
                    .remove("state.vk5.previous_item_list")
                    .remove("state.vk5.previous_title_list")
                    .remove("state.vk5.previous_id_list")
                    .remove("state.vk5.previous_access_hash_list")
                    .remove("state.vk5.previous_read_only_list")
                    .remove("state.vk5.previous_filter_list")
                    .remove("state.vk5.previous_fragment_in_search_list")
                    .remove("state.vk5.previous_queue_modified_list")
            }
        }

        override fun describeContents(): Int = 0

        /**
         * readParcelable in the VkState parcel constructor uses this to rebuild the stack.
         */
        companion object CREATOR : Parcelable.Creator<PreviousDataStack> {
            override fun createFromParcel(parcel: Parcel): PreviousDataStack =
                PreviousDataStack(parcel)

            override fun newArray(size: Int): Array<PreviousDataStack?> = arrayOfNulls(size)
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<VkState> = object : Parcelable.Creator<VkState> {
            override fun createFromParcel(source: Parcel): VkState {
                return VkState(source)
            }

            override fun newArray(size: Int): Array<VkState?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Serves only the cached lists. The filter drives the search for item 6, and the label
         * scopes items 11, 14 and 23. Any other item throws IllegalStateException.
         */
        fun getSavedTracks(vkState: VkState): List<VkAudio> {
            return when (vkState.itemId) {
                6 -> VkDB.instance.searchCachedAudios(vkState.filter)

                8 -> VkDB.instance.getAudiosByType(
                    null, 0, 7, 1, 8
                )

                11 -> VkDB.instance.getAudiosByType(
                    vkState.label,
                    2,
                    9,
                    10,
                    11
                )

                14 -> VkDB.instance.getAudiosByType(
                    vkState.label,
                    3,
                    12,
                    13,
                    14
                )

                23 -> VkDB.instance.getAudiosByType(
                    vkState.label,
                    21,
                    22
                )

                else -> throw IllegalStateException()
            }
        }

        /**
         * Picks the source by item: cached lists read the database, other items call the API, and
         * the result passes through storeTracksIfNeeded. An item in neither branch throws
         * IllegalStateException at once, while the Observable is built, so the error handler below
         * never sees it.
         */
        fun getTracksByItem(vkState: VkState):
                Observable<List<VkAudio>> {
            return storeTracksIfNeeded(
                vkState, if (vkState.isCachedList) Observable.fromCallable {
                    getSavedTracks(vkState)
                } else when (vkState.itemId) {
                    16 -> VkApi.getRecommendations(8)
                    17 -> VkApi.searchGlobalAudio(vkState.filter ?: "")
                    18 -> VkApi.searchAudio(vkState.filter ?: "")
                    0, 2, 3 ->
                        VkApi.getTracksFromUser(vkState.effectiveOwnerId)
                    // These items fetch a playlist and keep only its audios, which are asserted
                    // non-null.
                    1, 7, 26, 9, 10, 12, 13, 21, 22 ->
                        VkApi.getPlaylistVk(
                            vkState.effectiveOwnerId,
                            vkState.secondId, vkState.accessHash
                        )
                            .map { t -> t.audios!!.toMutableList() }

                    15 -> VkApi.getRecommendations(1)
                    else -> throw IllegalStateException("state.item = " + vkState.itemId)
                }
            )
                .onErrorResumeNext(Function<Throwable, Observable<List<VkAudio>>> {
                    // For non-cached items, any error except IllegalStateException falls back to
                    // the positions saved for the same item and label, and an empty result
                    // rethrows the original error. For example, item 0 failing offline returns the
                    // tracks savePositions stored on its last successful load.
                    if (!vkState.isCachedList &&
                        it !is IllegalStateException
                    ) {
                        Observable.fromCallable<List<VkAudio>> {
                            val list = VkDB.instance.getPositionAudios(vkState.itemId, vkState.label)
                            if (list.isEmpty()) throw it
                            list
                        }
                    } else Observable.error(it)
                })
        }

        /**
         * For items that are not server backed, each loaded list is recorded with savePositions
         * before it is passed on; this is what the fallback in getTracksByItem reads.
         * Server-backed items pass through untouched.
         */
        private fun storeTracksIfNeeded(
            vkState: VkState,
            tracksObservable: Observable<List<VkAudio>>
        ) = if (vkState.isServerBacked) {
            tracksObservable
        } else {
            tracksObservable
                .map {
                    VkDB.instance.savePositions(it, vkState.itemId, vkState.label)
                    it
                }
        }
    }
}
