/*
 * Represents a music track stored as a local file, and moves it between a database cursor, Android
 * parcels and the player. fromCursor reads one row by fixed column index and returns a plain
 * LocalAudio, or a LocalAudioCue when the row carries cue bounds. listFromCursor applies
 * fromCursor to every row, in either direction. writeToParcel and the Parcel constructor share one
 * field order, and subclasses append their own fields after these nine. Identity rests on title
 * plus url, while sorting uses the title alone.
 */
package air.stellio.player.Datas.main

import air.stellio.player.Utils.CoverUtils
import air.stellio.player.Utils.FileUtils

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable

open class LocalAudio(album: String?,
                      artist: String?,
                      title: String,
                      url: String,
                      aid: Long = 0,
                      genre: String? = null,
                      totalTime: Int = 0,
                      bitrate: Int = 0,
                      albumYear: Int = 0) :




        AbsAudio(), Comparable<LocalAudio>, Serializable, Cloneable, Parcelable {


    /**
     * Album and artist can be read anywhere but only assigned inside the class; setAlbum is the
     * public way to replace the album.
     */
    var albumName: String? = album
        private set
    var artistName: String? = artist
        private set
    override var title: String = title
    /**
     * The file path, exposed through filePath, fileName and getUrl; together with title it decides
     * equals and hashCode.
     */
    private var url: String = url
    private var aid: Long = aid
    private var genreName: String? = genre
    private var totalTime: Int = totalTime
    private var bitrateValue: Int = bitrate
    val albumYear: Int = albumYear

    // The base class's composer is the genre.
    override val album: String?
        get() = albumName
    override val composer: String?
        get() = genreName
    override val genre: String?
        get() = genreName
    override val bitrate: Int
        get() = bitrateValue
    override val filePath: String?
        get() = url
    override val isLocal: Boolean
        get() = true
    override open val trackNumber: Int
        get() = 0

    override fun setRating(n: Int) {
        totalTime = n
    }

    override fun isInCache(isSmall: Boolean, name: String?, itemId: Int?): Boolean = true

    override val artist: String?
        get() = artistName

    // Name of the folder that holds the file, or the url itself when it has no parent
    val folderName: String
        get() {
            val parentPath = FileUtils.getParentPath(url)
            return if (parentPath == null) url else FileUtils.getFileName(parentPath)
        }

    override val subtitle: String
        get() = genreName ?: ""

    val title_3: String
        get() = FileUtils.getFileName(url)

    val title_2: Int
        get() = bitrateValue

    override val fileName: String
        get() = url

    /**
     * Orders by title only, using case-sensitive String ordering by character code, so "Zoo" sorts
     * before "abc"; tracks with equal titles compare as 0 even when their urls differ.
     */
    override fun compareTo(other: LocalAudio): Int {
        return title.compareTo(other.title)
    }

    override val length: Int
        get() = totalTime

    override val coverPath: String
        get() = aid.toString()

    public override fun clone(): Any {
        return super.clone()
    }


    val bitrate_1: Int
         get() = albumYear

    override fun describeContents(): Int = describeFlags


    /**
     * Reads the nine values in exactly the order writeToParcel writes them; title and url are
     * asserted non-null, so a parcel holding null in either slot throws.
     */
    protected constructor(`in`: Parcel) : this(`in`.readString(), `in`.readString(), `in`.readString()!!, `in`.readString()!!, `in`.readLong(), `in`.readString(), `in`.readInt(), `in`.readInt(), `in`.readInt())

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        // Comparing runtime classes means a LocalAudio never equals a LocalAudioCue, even with the
        // same title and url.
        if (o == null || javaClass != o.javaClass) return false

        val audio = o as LocalAudio

        if (title != audio.title) {
            return false
        }

        return url == audio.url
    }

    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + url.hashCode()
        return result
    }

    fun getUrl(): String = url

    override val duration: Long
        get() = aid

    /** The row _id of the table the track was read from (alltracks or a playlist table). */
    val id: Long
        get() = aid

    /**
     * This order is the parcel layout read back by the Parcel constructor; LocalAudioCue and its
     * subclass write their extra fields after these, so inserting or reordering a field here
     * shifts every later read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(albumName)
        dest.writeString(artistName)
        dest.writeString(title)
        dest.writeString(url)
        dest.writeLong(aid)
        dest.writeString(genreName)
        dest.writeInt(totalTime)
        dest.writeInt(bitrateValue)
        dest.writeInt(albumYear)
    }

    override fun setAlbum(album: String?) {
        this.albumName = album
    }

    fun setBitrate(bitrate: Int) {
        this.bitrateValue = bitrate
    }

    override fun createCoverUrlLoader(force: Boolean): (() -> String)? = CoverUtils.getLocalCover(url)

    fun updateCover(force: Boolean, path: String?, size: Int?): Boolean = false

    override val isDownloaded: Boolean
        get() = false

    fun isFullyCached(): Boolean = false

    companion object {
        val AUDIO_KIND = 2
        private val serialVersionUID = 2L
        private val describeFlags = 0

        @JvmField
        val CREATOR: Parcelable.Creator<LocalAudio> = object : Parcelable.Creator<LocalAudio> {
            override fun createFromParcel(source: Parcel): LocalAudio {
                return LocalAudio(source)
            }

            override fun newArray(size: Int): Array<LocalAudio?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Expects the cursor to sit on a row whose columns are, by index: 0 title, 1 url, 2 album,
         * 3 artist, 4 aid, 5 cue start, 6 cue end, 7 genre, 8 totalTime, 9 bitrate, 10 albumYear,
         * 11 track number; title and url must not be null.
         */
        fun fromCursor(cursor: Cursor): LocalAudio? {
            val timeEnd = cursor.getInt(6)
            val timeStart = cursor.getInt(5)
            val title = cursor.getString(0)
            val url = cursor.getString(1)
            val album = cursor.getString(2)
            val artist = cursor.getString(3)
            val genre = cursor.getString(7)
            val totalTime = cursor.getInt(8)
            val bitrate = cursor.getInt(9)
            val aid = cursor.getLong(4)
            val albumYear = cursor.getInt(10)
            val trackNumber = cursor.getInt(11)
            // A row without cue bounds is a whole file, otherwise a track inside a cue sheet
            return if (timeEnd == 0 && timeStart == 0) {
                LocalAudio(album, artist, title, url, aid, genre, totalTime, bitrate, albumYear)
            } else {
                // For example, start 0 and end 180000 still builds a LocalAudioCue, because only
                // both bounds being 0 selects the plain class.
                LocalAudioCue(album, artist, title, url, aid, genre, totalTime, bitrate, albumYear, timeStart, timeEnd, trackNumber)
            }
        }

        /**
         * Presizes the list to the row count; when reverse is set it walks from the last row to
         * the first, so the list comes out in reversed cursor order. An empty cursor fails
         * moveToFirst or moveToLast and yields an empty list, and the cursor is left open at its
         * last position.
         */
        fun listFromCursor(cursor: Cursor, reverse: Boolean): ArrayList<LocalAudio> {
            val list = ArrayList<LocalAudio>(cursor.count)
            if (reverse) {
                if (cursor.moveToLast()) {
                    do {
                        fromCursor(cursor)?.let { list.add(it) }
                    } while (cursor.moveToPrevious())
                }
            } else if (cursor.moveToFirst()) {
                do {
                    fromCursor(cursor)?.let { list.add(it) }
                } while (cursor.moveToNext())
            }
            return list
        }
    }


}
