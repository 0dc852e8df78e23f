package air.stellio.player.Dialogs

import air.stellio.player.Datas.json.LyricsData

import io.reactivex.functions.BiFunction

// adds tag list after main list if it is not empty and, more important,
// if this tag list jas not same data in 0 pos as main list
internal object LyricsMerger : BiFunction<List<LyricsData>, List<LyricsData>, List<LyricsData>> {
    override fun apply(t1: List<LyricsData>, t2: List<LyricsData>) =
        mergeLyrics(t1, t2)

    fun mergeLyrics(t1: List<LyricsData>, t2: List<LyricsData>) = ArrayList<LyricsData>().apply {
        addAll(t1)

        if (t2.isNotEmpty()) {
            val addTag = if (t1.isEmpty()) {
                true
            } else {
                val tagLyrics = t2[0].lyrics.trim()

                val mainLyrics = t1[0].lyrics.trim()
                // Only the first entries are compared, after trimming. Main "abc\n" and tag " abc"
                // count as equal, so the whole tag list is dropped.
                tagLyrics != mainLyrics
            }

            if (addTag) {
                addAll(t2)
            }
        }
    }
}
