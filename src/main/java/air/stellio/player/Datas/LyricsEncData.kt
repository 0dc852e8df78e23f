/*
 * Reads a track's lyrics in native code together with an encoding code, then decodes the text.
 */
package air.stellio.player.Datas

import air.stellio.player.MainActivity
import air.stellio.player.Tasks.MediaScanner

class LyricsEncData {

    @JvmField
    var lyrics: String? = null
    @JvmField
    var encLyrics: Int = 0

    fun getHasLyrics() = !lyrics.isNullOrBlank()

    companion object {

        fun fromAudioPath(audioPath: String): LyricsEncData? {
            val lyricsEncData = LyricsEncData()
            MainActivity.fillLyricsData(audioPath, lyricsEncData)
            lyricsEncData.lyrics =
                    MediaScanner.convertByEncoding(lyricsEncData.lyrics, lyricsEncData.encLyrics)
            return if (lyricsEncData.getHasLyrics()) lyricsEncData else null
        }
    }
}
