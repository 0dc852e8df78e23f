package air.stellio.player.Datas

import air.stellio.player.Datas.main.LocalAudios
import air.stellio.player.Helpers.ColorToggleSpan
import air.stellio.player.Helpers.formatGotoLink
import air.stellio.player.R
import io.reactivex.Observable

/**
 * The tracks of one album. Its header shows the album's genre, year and artists, each artist a
 * link to that artist's tracks.
 */
class AudioAlbumCategory(audios: LocalAudios) : AudiosData<LocalAudios>(audios) {

    val size: Int
        get() = audios.size()

    /**
     * The genres of the album's tracks, without repeats, in track order.
     */
    val subtitle: String?
        get() = audios.items.mapNotNull { it.genre }.filter { it.isNotBlank() }.distinct()
                .joinToString(", ").ifEmpty { null }

    /**
     * The album's year: the latest year any of its tracks carries, or null when none has one.
     */
    val countLabel: String?
        get() = audios.items.map { it.albumYear }.filter { it > 0 }.maxOrNull()?.toString()

    private val artistNames: List<String>
        get() = audios.items.mapNotNull { it.artistName }.filter { it.isNotBlank() }.distinct()

    /**
     * Joins the artists with ", " and makes each name a link handled by listener.
     */
    fun collectNamesOf(listener: ColorToggleSpan.Companion.TextStyle): CharSequence? {
        val names = artistNames
        if (names.isEmpty()) return null
        val ranges = ArrayList<Pair<Int, Int>>(names.size)
        val text = StringBuilder()
        names.forEach {
            if (text.isNotEmpty()) text.append(", ")
            ranges.add(text.length to text.length + it.length)
            text.append(it)
        }
        return text.toString().formatGotoLink(listener, ranges)
    }

    override fun getTopImageResId() = R.attr.playlist_top_image_default

    override fun getTrackNames(): Observable<List<String>> = Observable.fromCallable {
        audios.items.map { it.title }
    }

    override fun getTitle(): String = audios.state.title ?: audios.items.firstOrNull()?.albumName.orEmpty()
}
