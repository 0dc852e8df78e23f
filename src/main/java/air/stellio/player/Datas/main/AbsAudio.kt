/*
 * AbsAudio is the shared base for a playable track: subclasses supply the tag, file and cache
 * facts, and the base class builds display strings, the search query and cover lookups from them.
 * Cover paths come from CoverUtils, using the subclass's optional loader. The companion checks
 * cache availability, taking extra lookup keys from a VkState when one is given.
 */
package air.stellio.player.Datas.main

import air.stellio.player.Datas.DataBase
import air.stellio.player.Datas.Searchable
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.R
import air.stellio.player.Utils.CoverUtils
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.artistOrUnknown
import air.stellio.player.Utils.isUnknownTag
import air.stellio.player.vk.plugin.VkState

import android.os.Parcelable

import io.reactivex.Observable

abstract class AbsAudio : Parcelable, DataBase, Searchable {

    abstract val artist: String?
    abstract val album: String?
    abstract val duration: Long

    abstract val length: Int

    abstract val filePath: String?

    abstract val coverPath: String?

    open val bitrate: Int
        get() = 0

    open val playCount: Int
        get() = 0

    abstract val composer: String?

    abstract val title: String

    abstract val isLocal: Boolean

    abstract val isDownloaded: Boolean

    abstract val genre: String?

    abstract val trackNumber: Int

    abstract val fileName: String?

    override val subtitle: String
        get() = title

    override val secondaryText: String?
        get() = album

    open val isExplicit: Boolean
        get() = false

    /**
     * Subclasses that are asked for subtitle2 must override it, since the base getter always
     * throws.
     */
    open val subtitle2: String
        get() = throw UnsupportedOperationException()

    /**
     * List items get the small cover, because big is false here.
     */
    override val coverUrlObservable: Observable<String>
        get() = getCoverUrl(false)

    open val rating: Int
        get() = 0

    /**
     * A null artist gives a null query rather than the unknown-artist text.
     */
    override val query: String?
        get() = if (artist != null) artist.artistOrUnknown() else null

    override val placeholderAttr: Int
        get() = R.attr.list_audio_default

    open val errorMessage: String?
        get() = ResourcesHelper.getString(R.string.error_couldnt_play_the_track)

    abstract fun setAlbum(albumName: String?)

    /** Stores a length found later, which trackNumber then reports. */
    abstract fun setRating(n: Int)

    fun getDisplayTitle(): String {
        var displayTitle = artist.artistOrUnknown()
        // For example, artist "A" with album "B" gives "A - B"; an unknown album leaves just "A".
        if (!album.isUnknownTag)
            displayTitle += " - $album"
        return displayTitle
    }

    protected abstract fun createCoverUrlLoader(big: Boolean): (() -> String)?

    fun getCoverUrl(big: Boolean = true): Observable<String> {
        // A missing cover is emitted as an empty string, because RxJava 2 callables cannot emit
        // null.
        return Observable.fromCallable { getCoverUrlSync(big) ?: "" }
    }

    fun getCoverUrlSync(big: Boolean = true): String? {
        // The size choice reaches CoverUtils as 0 for big and 1 for small.
        return CoverUtils.getCoverPath(
            artist,
            title,
            album,
            createCoverUrlLoader(big),
            if (big) 0 else 1,
            false
        )
    }

    override fun toString(): String {
        return "AbsAudio() {$artist - $title}"
    }

    abstract fun isInCache(isSmall: Boolean, name: String? = null, itemId: Int? = null): Boolean

    companion object Companion {
        fun isAvailable(audio: AbsAudio, isSmall: Boolean, audioState: AbsState<*>?): Boolean {
            val vkState = audioState as? VkState
            // For a non-VK state, the name and item id passed on are both null.
            return audio.isInCache(isSmall, vkState?.title, vkState?.itemId)
        }
    }
}
