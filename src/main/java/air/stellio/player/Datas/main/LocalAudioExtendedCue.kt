/*
 * Adds a last-modification value to a cue track; it is appended to the parcel after all cue fields
 * and read back last in the Parcel constructor. The main constructor takes albumYear last, after
 * lastModifTime, unlike its parent, so positional calls must follow this order. equals and
 * hashCode are inherited, so lastModifTime plays no part in equality.
 */
package air.stellio.player.Datas.main

import android.os.Parcel
import android.os.Parcelable

class LocalAudioExtendedCue : LocalAudioCue {

    val lastModifTime: Int

    constructor(album: String?,
                artist: String?,
                title: String,
                url: String,
                aid: Long,
                genre: String?,
                totalTime: Int,
                bitrate: Int,
                timeStart: Int,
                timeEnd: Int,
                trackNumber: Int,
                lastModifTime: Int,
                albumYear: Int) : super(album, artist, title, url, aid, genre, totalTime, bitrate, albumYear, timeStart, timeEnd, trackNumber) {
        this.lastModifTime = lastModifTime
    }

    constructor(`in`: Parcel) : super(`in`) {
        lastModifTime = `in`.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // Must stay after the super call so that the Parcel constructor, which reads it after the
        // cue fields, finds it in place.
        dest.writeInt(lastModifTime)
    }


    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<LocalAudioCue> = object : Parcelable.Creator<LocalAudioCue> {
            override fun createFromParcel(`in`: Parcel): LocalAudioExtendedCue {
                return LocalAudioExtendedCue(`in`)
            }

            override fun newArray(size: Int): Array<LocalAudioCue?> {
                return arrayOfNulls(size)
            }
        }
    }
}
