/*
 * Holds a track's tag texts with one encoding number per text field, plus duration and bitrate.
 * readTags creates an instance and lets MainActivity.loadTags fill it, passing along whether
 * encoding should be applied. applyEncoding rewrites each text through
 * MediaScanner.convertByEncoding, using that field's number and the target encoding.
 */
package air.stellio.player.Datas

import air.stellio.player.App
import air.stellio.player.Fragments.PrefFragment
import air.stellio.player.MainActivity
import air.stellio.player.Tasks.MediaScanner

class TagEncData {
    @JvmField
    var encAlbum: Int = 0
    @JvmField
    var encArtist: Int = 0
    @JvmField
    var encComment: Int = 0
    @JvmField
    var encGenre: Int = 0
    @JvmField
    var encTitle: Int = 0

    @JvmField
    var album: String? = null
    @JvmField
    var artist: String? = null
    @JvmField
    var comment: String? = null
    @JvmField
    var genre: String? = null
    @JvmField
    var title: String? = null
    @JvmField
    var duration: Int = 0
    @JvmField
    var bitrate: Int = 0

    /**
     * genre and comment are left out of this text.
     */
    override fun toString(): String {
        return "TagEncData{" +
                "title='" + title + '\''.toString() +
                ", artist='" + artist + '\''.toString() +
                ", album='" + album + '\''.toString() +
                ", duration=" + duration +
                ", bitrate=" + bitrate +
                '}'.toString()
     }

    /**
     * The default reads the encoding preference on every call. A null encoding leaves all five
     * texts unchanged, and duration and bitrate are never touched.
     */
    fun applyEncoding(currentEncoding: String? = PrefFragment.getEncoding(App.pref)) {
        if (currentEncoding != null) {

            title = MediaScanner.convertByEncoding(title, encTitle, currentEncoding)
            artist = MediaScanner.convertByEncoding(artist, encArtist, currentEncoding)
            album = MediaScanner.convertByEncoding(album, encAlbum, currentEncoding)
            genre = MediaScanner.convertByEncoding(genre, encGenre, currentEncoding)
            comment = MediaScanner.convertByEncoding(comment, encComment, currentEncoding)
        }
    }

    companion object {
        fun readTags(path: String, applyEncoding: Boolean = true): TagEncData {
            val data = TagEncData()
            MainActivity.loadTags(path, data, applyEncoding)
            return data
        }
    }
}
