/*
 * Models a VK track for playback, built from a database Cursor row, a positional JSON array or a
 * Parcel. Two tracks are equal when both audioId and ownerId match. availableToPlay holds an
 * integer code read by several properties: errorMessage, isExplicit and isAvailabilityUnknown each
 * test their own pair of values. updateAvailability moves the code between those pairs. Album,
 * artist and title can be refreshed from VkDB after construction.
 */
package air.stellio.player.vk.api.model

import air.stellio.player.R
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.vk.api.parseListWithIndex
import air.stellio.player.vk.data.VkAccount
import air.stellio.player.vk.helpers.VkDB
import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import org.json.JSONArray
import org.json.JSONObject

class VkAudio(override var title: String, val ownerId: Long = 0, val audioId: Long = 0,
              artistTitle: String? = null, val imageUrl: String? = null,
              duration: Int = 0, lyricsId: Long = 0, val oldUrl: String? = null,
              val hash: String? = null, availableToPlay: Int = 1, bitrate: Int = -1, album: String? = null) : AbsAudio() {
    var artistTitle: String? = artistTitle
        private set

    var lyricsId: Long = lyricsId

    @Transient
    private var _bitrate: Int = bitrate
    var availableToPlay: Int = availableToPlay

    private var albumName: String? = album

    override val duration: Long = duration.toLong()

    val urlHolder: VkUrlHolder
        get() = VkUrlHolder(audioId, ownerId)

    val isOwnAudio: Boolean
        get() = VkAccount.getInstance().userId == ownerId

    /**
     * The hash is split on '/'. For "ab/cd", firstHash is "ab" and hasSecondHashPart is true. For
     * "ab" or a null hash, hasSecondHashPart is false, and firstHash is null only when hash is
     * null.
     */
    val firstHash: String?
        get() = hash?.split('/')?.getOrNull(0)

    val hasSecondHashPart: Boolean
        get() = !hash?.split('/')?.getOrNull(1).isNullOrEmpty()

    val isAvailabilityUnknown: Boolean
        get() = availableToPlay == 0 || availableToPlay == -1

    /**
     * The read order must match writeToParcel field by field. Reordering either side would shift
     * every later value. The !! throws if a null title was written.
     */
    protected constructor(parcel: Parcel) : this(
            title = parcel.readString()!!,
            ownerId = parcel.readLong(),
            audioId = parcel.readLong(),
            artistTitle = parcel.readString(),
            imageUrl = parcel.readString(),
            duration = parcel.readInt(),
            lyricsId = parcel.readLong(),
            oldUrl = parcel.readString(),
            hash = parcel.readString(),
            availableToPlay = parcel.readInt(),
            bitrate = parcel.readInt(),
            album = parcel.readString()
            )

    override val subtitle2: String get() {
        return ownerId.toString() + "_" + audioId
    }

    val id: Long
        get() = audioId

    /**
     * Codes 0 and -2 select the "not available" text, and every other code, including 1, gets the
     * generic playback error.
     */
    override val errorMessage: String
        get() = if (availableToPlay == 0 || availableToPlay == -2)
            ResourcesHelper.getString(R.string.error_track_is_not_available)
        else
            ResourcesHelper.getString(R.string.error_couldnt_play_the_track)

    override val coverPath: String
        get() = ownerId.toString() + "_" + audioId

    override val trackNumber: Int
        get() = _bitrate

    override val genre: String?
        get() = null

    override val artist: String?
        get() = artistTitle

    override val length: Int
        get() = duration.toInt()

    /**
     * "unknown album" is the marker that fromCursor stores for empty album columns. It is turned
     * back into null here.
     */
    override val album: String?
        get() = if ("unknown album" == albumName) null else albumName

    override val composer: String?
        get() = null

    override val fileName: String?
        get() = VkDB.instance.getCoverPath(this)

    override val isExplicit: Boolean
        get() = availableToPlay == -2 || availableToPlay == -3

    override val isDownloaded: Boolean
        get() = PlayingService.isOfflineMode() && !isInCache(false)

    override fun setRating(n: Int) {
        _bitrate = n
    }

    override val filePath: String?
        get() = null

    override val isLocal: Boolean
        get() = true

    override fun setAlbum(album: String?) {
        this.albumName = album
    }

    override fun isInCache(checkUrl: Boolean, prefix: String?, dir: Int?): Boolean {
        return VkDB.instance.getCached(this, checkUrl, prefix, dir)
    }

    /**
     * Returns false and changes nothing when VkDB has no row for this id pair. When the hash has
     * no second part, artist and title are also overwritten from the stored row. Otherwise only
     * the album is refreshed.
     */
    fun refreshFromDb(): Boolean {
        val audio = VkDB.instance.getAudio(audioId, ownerId) ?: return false
        if (!hasSecondHashPart) {
            albumName = audio.album
            artistTitle = audio.artist
            title = audio.title
        } else {
            albumName = audio.album
        }
        return true
    }

    /**
     * Only the small cover has a URL. A big request, or a null imageUrl, yields an empty string.
     */
    override fun createCoverUrlLoader(big: Boolean): (() -> String)? =
            {
                (if (big) null else imageUrl) ?: ""
            }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * writeToParcel must keep the same order as the Parcel constructor. Duration is narrowed to
     * Int on write, to match the Int constructor parameter.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeLong(ownerId)
        dest.writeLong(audioId)
        dest.writeString(artistTitle)
        dest.writeString(imageUrl)
        dest.writeInt(duration.toInt())
        dest.writeLong(lyricsId)
        dest.writeString(oldUrl)
        dest.writeString(hash)
        dest.writeInt(availableToPlay)
        dest.writeInt(_bitrate)
        dest.writeString(albumName)
    }

    /**
     * equals uses both ids, while hashCode folds only the 64-bit audioId into 32 bits. Equal
     * tracks still get equal hashes, since they share audioId.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false
        val audio = o as VkAudio

        return audioId == audio.audioId && ownerId == audio.ownerId
    }

    override fun hashCode(): Int {
        return (audioId xor (audioId ushr 32)).toInt()
    }

    /**
     * 1 and -1 both become -3, and 0 becomes -2. For example, a track at 0 moves from
     * isAvailabilityUnknown to isExplicit but keeps the "not available" message. Codes -2 and -3
     * stay as they are.
     */
    fun updateAvailability() {
        if (availableToPlay == -1 || availableToPlay == 1) {
            availableToPlay = -3
        } else if (availableToPlay == 0) {
            availableToPlay = -2
        }
    }

    override fun toString(): String {
        return "VkAudio(title='$title', ownerId=$ownerId, audioId=$audioId, artistTitle=$artistTitle, duration=$duration, lyricsId=$lyricsId, oldUrl=$oldUrl, hash=$hash, availableToPlay=$availableToPlay, album=$albumName)"
    }


    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<VkAudio> = object : Parcelable.Creator<VkAudio> {
            override fun createFromParcel(source: Parcel): VkAudio {
                return VkAudio(source)
            }

            override fun newArray(size: Int): Array<VkAudio?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Columns are read by fixed index, starting at 1, so the query's column order must match.
         * A null title becomes "". A null or empty album becomes the "unknown album" marker, and
         * oldUrl is always null.
         */
        fun fromCursor(cursor: Cursor): VkAudio {
            val hash = cursor.getString(1)
            val artistTitle = cursor.getString(3)
            val audioId = cursor.getLong(4)
            val duration = cursor.getInt(5)
            val imageUrl = cursor.getString(6)
            val lyricsId = cursor.getLong(7)
            val ownerId = cursor.getLong(8)
            val title = cursor.getString(9) ?: ""
            val bitrate = cursor.getInt(10)
            val availableToPlay = cursor.getInt(11)
            var album = cursor.getString(12)
            if (album.isNullOrEmpty()) album = "unknown album"
            return VkAudio(title, ownerId, audioId, artistTitle, imageUrl, duration, lyricsId, null, hash, availableToPlay, bitrate, album)
        }

        /**
         * Index 14 holds comma-separated image URLs, and only the first is kept. An empty string
         * splits to [""], so imageUrl becomes "". Availability is 0 only when index 12 is longer
         * than 10 characters and contains "claim". A short or absent value gives 1.
         */
        fun parseAudioArray(array: JSONArray): VkAudio {
            val img = array.getString(14)
            val images = img.split(',')
            val availableJson = array.optString(12)
            return VkAudio(
                    title = array.getString(3),
                    ownerId = array.getLong(1),
                    audioId = array.getLong(0),
                    artistTitle = array.getString(4).trim(),
                    imageUrl = images.first(),
                    duration = array.getInt(5),
                    lyricsId = array.getLong(9),
                    oldUrl = array.optString(2),
                    hash = array.getString(13),
                    availableToPlay = if ((availableJson?.length ?: 0) > 10)
                        (if (availableJson.contains("claim")) 0 else 1)
                    else
                        1)
        }

        fun parseAudioList(text: String): ArrayList<VkAudio> {
            return parseJsonList(JSONObject(text))
        }

        fun parseJsonList(o: JSONObject): ArrayList<VkAudio> {
            val jsonArray = o.getJSONArray("list")
            return jsonArray.parseListWithIndex {
                parseAudioArray(getJSONArray(it))
            }
        }

        /**
         * optJSONArray returns null when "response" is missing or not an array, so this returns
         * null instead of throwing.
         */
        fun parseSingle(text: String): VkAudio? {
            val arr = JSONObject(text).optJSONArray("response")
            return arr?.let { parseAudioArray(it) }
        }
    }
}
