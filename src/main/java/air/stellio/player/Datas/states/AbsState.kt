package air.stellio.player.Datas.states

import air.stellio.player.App
import air.stellio.player.Datas.AudioSource
import air.stellio.player.Datas.v.MessageBundleBuilder
import air.stellio.player.Datas.main.AbsAudios
import air.stellio.player.Fragments.AbsTracksFragment
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.actioncontroller.AbsTracksActionController
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.menu.LocalPlugin
import air.stellio.player.vk.data.VkAccount
import air.stellio.player.vk.plugin.VkPlugin
import android.content.SharedPreferences
import android.os.Parcel
import android.os.Parcelable
import io.reactivex.Observable
import org.greenrobot.eventbus.EventBus

/**
 * Holds a browsed list together with its play queue. A queueModified of 0 means the queue is the
 * default list; any other value means a separately stored queue is used.
 */
abstract class AbsState<T : AbsAudios<*>>(
    itemId: Int, pluginId: String, title: String?, var filter: String?,
    var previousFragmentInSearch: String?, var previousFilter: String?,
    var scrollPositionList: ArrayList<Int>, var scrollPaddingTopList: ArrayList<Int>,
    var queueModified: Int) :
    BaseState(itemId, title, pluginId), Parcelable, Cloneable {

    /**
     * Read order must match writeToParcel field for field. The plugin id is always written
     * non-null, which the !! relies on.
     */
    protected constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readSerializable() as ArrayList<Int>,
        parcel.readSerializable() as ArrayList<Int>,
        parcel.readInt()
    )

    /** An album or playlist shown as is, under its top panel (album_list_ and playlist_top_ attrs). */
    open val isUnmodified: Boolean
        get() = isQueueUnmodified

    val displayTitle: String?
        get() {
            // Any non-zero queueModified shows the "playing next" title and ignores the filter.
            return if (queueModified != 0) {
                ResourcesHelper.getString(R.string.playing_next)
            } else {
                val title = baseTitle
                // The filter is appended only when both parts have content, e.g. "Rock: abc".
                // Otherwise the title alone is used, which may be null or empty.
                if (!title.isNullOrEmpty() && !filter.isNullOrBlank())
                    "$title: $filter" else title
            }
        }

    abstract val subtitle: String?

    /** Loads of this list show the refresh indicator (lists that load from a server). */
    open val isNavigable: Boolean
        get() = true

    /** Rows show the bitrate looked up from the track's URL in the extra field. */
    open val isSearchable: Boolean
        get() = false

    protected abstract val iconRes: Int

    protected abstract val baseTitle: String?

    val isQueueUnmodified: Boolean
        get() = queueModified == 0

    /**
     * fromCallable defers the synchronous load until subscription.
     */
    val audioListQueue: Observable<AudioSource<*>>
        get() = if (isQueueUnmodified) queueObservable else Observable.fromCallable { modifiedQueue }

    // Falls back to the queue source when the synchronously loaded queue is empty
    fun loadQueueSnapshot(): Observable<QueueSnapshot> {
        // Snapshots built from the synchronous load pass true; those from the queue source pass
        // false.
        return Observable.fromCallable { modifiedQueue }.flatMap { absAudios ->
            if (absAudios.size() != 0) {
                Observable.just(createSnapshot(absAudios, true))
            } else {
                // This must run before audioListQueue is read. With 0 it takes the queueObservable
                // branch instead of calling modifiedQueue again, which just returned empty.
                // The reset is not persisted here.
                queueModified = 0
                audioListQueue.map(SyncStateMapper.instance)
            }
        }
    }

    open val isTemporary: Boolean
        get() = false

    /** A modified queue is kept apart from the list and must be read back on restore. */
    open val isNeedRestoreQueue: Boolean
        get() = isQueueModified

    /** Whether covers of this list's tracks are looked up again on restore (VK lists). */
    open val isNeedRestoreCover: Boolean
        get() = false

    open val previousState: AbsState<*>?
        get() = null

    val isQueueModified: Boolean
        get() = queueModified != 0

    protected abstract val defaultQueue: T

    protected abstract val queueObservable: Observable<AudioSource<*>>

    abstract val modifiedQueue: T

    abstract val audios: T

    /**
     * Unmodified states play the default list; modified ones play the stored queue.
     */
    val currentAudioList: T
        get() = if (isQueueUnmodified) defaultQueue else modifiedQueue

    open val isPlaylistState: Boolean
        get() = false

    /** Rows carry the (dimmed) drag handle: a playlist shown in its own order is reordered by hand. */
    val isDimmed: Boolean
        get() = isPlaylistState && isQueueUnmodified

    /** Whether the list shows tracks (opened in the plugin's tracks fragment); a stored queue always does. */
    open fun isTracksState(): Boolean = isQueueModified

    /**
     * The playing list's state opens on the service's stored queue (mode 2) when the service plays
     * a modified queue that this state doesn't mark yet.
     */
    fun needsModeReset(): Boolean =
        isQueueUnmodified && PlayingService.audios.state === this && PlayingService.state.isQueueModified

    abstract val stateName: String

    val menuIcon: Int
        get() = if (isQueueUnmodified) iconRes else R.attr.menu_ic_music


    abstract fun getActionController(fragment: AbsTracksFragment<*, *>): AbsTracksActionController

    protected abstract fun resetQueue()

    protected abstract fun persistAudios(audios: AbsAudios<*>): Boolean

    /**
     * By default queueModified is set to 2 and persisted. A null setShuffle leaves it untouched
     * and skips the save. The shuffle notification is posted either way, and so is the persistAudios
     * result.
     */
    fun saveQueue(audios: AbsAudios<*>, setShuffle: Int? = 2) : Boolean {
        AppLogger.logError("#QueueShuffle saveQueue: queueModified = $setShuffle, audios.size = ${audios.size()}")
        val res = persistAudios(audios)
        if (setShuffle != null) {
            queueModified = setShuffle
            PlayingService.state.saveState(false)
        }
        EventBus.getDefault().post(MessageBundleBuilder("io.stelio.player.action.service-should-notify-shuffle"))
        return res
    }

    /**
     * A modified queue always counts as playable.
     */
    fun canAddToQueue() = if (isQueueUnmodified) isPlaylistState else true

    protected abstract fun writeState(editor: SharedPreferences.Editor)

    fun saveState(shouldWritePluginId: Boolean) {
        AppLogger.logError("#QueueShuffle saveState state = $this")
        val ed = App.pref.edit()
        // Writing the plugin id also makes this plugin the one restored by getActivePluginId.
        if (shouldWritePluginId) putLastPluginId(pluginId, ed)
        writeState(ed)
        ed.apply()
    }

    open fun onSelected() {}

    /**
     * resetQueue always runs. queueModified is reset and persisted only when changeQueueModified
     * is true. The notification is posted in both cases.
     */
    fun clearQueue(changeQueueModified: Boolean) {
        AppLogger.logError("#QueueShuffle clearQueue: changeQueueModified = $changeQueueModified")
        resetQueue()
        if (changeQueueModified) {
            queueModified = 0
            PlayingService.state.saveState(false)
        }
        EventBus.getDefault().post(MessageBundleBuilder("io.stelio.player.action.service-should-notify-shuffle"))
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(itemId)
        dest.writeString(pluginId)
        dest.writeString(title)
        dest.writeString(filter)
        dest.writeString(previousFragmentInSearch)
        dest.writeString(previousFilter)
        dest.writeSerializable(scrollPositionList)
        dest.writeSerializable(scrollPaddingTopList)
        dest.writeInt(queueModified)
    }

    /**
     * Scroll positions and paddings are left out of equality and hashCode. The javaClass check
     * keeps different subclasses unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as AbsState<*>

        if (filter != other.filter) return false
        if (previousFragmentInSearch != other.previousFragmentInSearch) return false
        if (previousFilter != other.previousFilter) return false
        if (queueModified != other.queueModified) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (filter?.hashCode() ?: 0)
        result = 31 * result + (previousFragmentInSearch?.hashCode() ?: 0)
        result = 31 * result + (previousFilter?.hashCode() ?: 0)
        result = 31 * result + queueModified.hashCode()
        return result
    }

    override fun toString(): String {
        return "AbsState(filter=$filter, previousFragmentInSearch=$previousFragmentInSearch, " +
                "previousFilter=$previousFilter, queueModified=$queueModified) ${super.toString()}"
    }

    /**
     * Object.clone is shallow, so the copy shares the scroll ArrayLists with the original.
     */
    public override fun clone(): AbsState<*> {
        return super.clone() as AbsState<*>
    }

    companion object {

        val KEY_PREF_PLUGIN_ID = "state.plugin_id"

        /**
         * The state type a context menu controller of the play queue reports, so the queue's own
         * actions are added to its menu.
         */
        fun queueState(): String = "air.stellio.player.queue"

        fun getActivePluginId(): String {
            val pluginId = App.pref.getString(KEY_PREF_PLUGIN_ID, LocalPlugin.pluginId)!!
            // A stored VK plugin without an access token falls back to the local plugin. The
            // stored value is not changed.
            if (pluginId == VkPlugin.pluginPackage && !VkAccount.getInstance().hasAccessToken) {
                return LocalPlugin.pluginId
            }
            return pluginId
        }

        fun saveLastPluginId(lastSection: String) {
            val ed = App.pref.edit()
            putLastPluginId(lastSection, ed)
            ed.apply()
        }

        fun putLastPluginId(lastPluginId: String, ed: SharedPreferences.Editor) {
            ed.putString(KEY_PREF_PLUGIN_ID, lastPluginId)
        }
    }

}
