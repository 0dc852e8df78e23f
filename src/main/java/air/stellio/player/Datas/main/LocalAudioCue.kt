/*
 * Extends a local track with a segment of its file, for tracks described by a cue sheet: start and
 * end bounds plus a track number that replaces the base's constant 0. Parceling writes the base
 * fields first and then timeStart, timeEnd and trackNumber. The Parcel constructor reads these
 * three back in that order once the base constructor has consumed its own fields. Equality adds
 * the bounds and track number to title and url, so tracks cut from one file stay distinct.
 */
package air.stellio.player.Datas.main

import android.os.Parcel
import android.os.Parcelable

open class LocalAudioCue : LocalAudio {
    private var timeStart: Int = 0
    private var timeEnd: Int = 0
    final override val trackNumber: Int

    override val rating: Int
        get() = timeEnd

    override val playCount: Int
        get() = timeStart

    constructor(album: String?,
                artist: String?,
                title: String,
                url: String,
                aid: Long,
                genre: String?,
                totalTime: Int,
                bitrate: Int,
                albumYear: Int,
                timeStart: Int,
                timeEnd: Int,
                trackNumber: Int) : super(album, artist, title, url, aid, genre, totalTime, bitrate, albumYear) {
        this.timeStart = timeStart
        this.timeEnd = timeEnd
        this.trackNumber = trackNumber
    }

    protected constructor(`in`: Parcel) : super(`in`) {
        timeStart = `in`.readInt()
        timeEnd = `in`.readInt()
        trackNumber = `in`.readInt()
    }

    /**
     * timeEnd feeds equals and hashCode, so changing it while the object sits in a hash-based
     * collection leaves it stored under the old hash.
     */
    fun setTimeEnd(timeEnd: Int) {
        this.timeEnd = timeEnd
    }

    override fun describeContents(): Int {
        return LocalAudio.AUDIO_KIND
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false
        if (!super.equals(o)) return false

        val audioCue = o as LocalAudioCue?

        return if (timeStart != audioCue!!.timeStart) false else timeEnd == audioCue.timeEnd && trackNumber == audioCue.trackNumber

    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + timeStart
        result = 31 * result + timeEnd
        // Integer.valueOf(n).hashCode() is n itself, so all three fields mix in as plain ints,
        // e.g. 31 * result + 7 for track 7.
        result = 31 * result + Integer.valueOf(trackNumber).hashCode()
        return result
    }

    override fun toString(): String {
        return "AudioCue{" +
                "timeStart=" + timeStart +
                ", timeEnd=" + timeEnd +
                ", trackNumber=" + trackNumber +
                '}'.toString() + " " + super.toString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(timeStart)
        dest.writeInt(timeEnd)
        dest.writeInt(trackNumber)
    }

    companion object {
        private val serialVersionUID = 2L

        @JvmField
        val CREATOR: Parcelable.Creator<LocalAudioCue> = object : Parcelable.Creator<LocalAudioCue> {
            override fun createFromParcel(`in`: Parcel): LocalAudioCue {
                return LocalAudioCue(`in`)
            }

            override fun newArray(size: Int): Array<LocalAudioCue?> {
                return arrayOfNulls(size)
            }
        }
    }
}
