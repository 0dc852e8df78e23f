/*
 * Builds string keys from title, album and artist, one key per kind. "title_" keys join whichever
 * of the three values are non-empty, and "album_" keys need an artist. The plural builders run
 * every kind and drop the null results. When isSelection is set and both keys exist, they reverse
 * the list so the album key comes first.
 */
package air.stellio.player.Utils

import air.stellio.player.Datas.main.AbsAudio

object IdentifierBuilder {

    private val IDENTIFIER_TYPES = arrayOf(
        "title_",
        "album_"
    )

    /**
     * Any string other than the two kinds in IDENTIFIER_TYPES throws.
     */
    private fun checkIdentifierType(identifierType: String) {
        if (!IDENTIFIER_TYPES.contains(identifierType)) {
            throw IllegalArgumentException("Invalid identifierType = $identifierType")
        }
    }

    private fun isValidForType(identifierType: String, artist: String?): Boolean {
        checkIdentifierType(identifierType)

        return when (identifierType) {
            "album_" -> !artist.isNullOrEmpty()
            else -> true
        }
    }

    /*
     * Строит идентификатор в зависимости от переданного типа.
     * Можно воспринимать это как едакое разбиение по категориям.
     * */

    fun buildIdentifier(
        title: String?,
        album: String?,
        artist: String?,
        identifierType: String
    ): String? {
        if (!isValidForType(identifierType, artist)) {
            return null
        }
        // Each key starts with its kind as a prefix. For example, title "Song", artist "A" and
        // album "B" give "title_Song_A_B" and "album_Song_A". With a null artist, only the first
        // key is built.
        val stringBuilder = StringBuilder(identifierType)
        when (identifierType) {
            "title_" -> {
                if (!title.isNullOrEmpty()) {
                    stringBuilder.append(title).append("_")
                }
                if (!artist.isNullOrEmpty()) {
                    stringBuilder.append(artist).append("_")
                }
                if (!album.isNullOrEmpty()) {
                    stringBuilder.append(album)
                }
            }
            "album_" -> {
                if (!title.isNullOrEmpty()) {
                    stringBuilder.append(title).append("_")
                }

                // artist is non-empty here, because isValidForType has already checked it.
                stringBuilder.append(artist)
            }
        }
        return stringBuilder.toString()
    }

    fun buildIdentifier(
        audio: AbsAudio,
        identifierType: String = "title_"
    ) = buildIdentifier(audio.artist, audio.title, audio.album, identifierType)

    fun buildIdentifiers(
        tags: List<String>?,
        album: String?,
        artist: String?,
        isSelection: Boolean = false
    ): List<String> {
        // Null or empty tags fall back to one pass with no title.
        if (tags.isNullOrEmpty()) {
            return buildIdentifiers(null as String?, album, artist, isSelection)
        }

        // Each tag is used as the title, and the inner lists stay unreversed. Duplicates are
        // dropped, keeping the first occurrence. Reversing the joined list also reverses the order
        // of the tags.
        return tags.map { buildIdentifiers(it, album, artist, false) }
                .flatten()
                .distinct()
                .let { if (it.size > 1 && isSelection) it.reversed() else it }
    }

    fun buildIdentifiers(
        title: String?,
        album: String?,
        artist: String?,
        isSelection: Boolean = false
    ) = IDENTIFIER_TYPES.mapNotNull { buildIdentifier(title, album, artist, it) }
        .let { if (it.size > 1 && isSelection) it.reversed() else it }

    fun buildIdentifiers(audio: AbsAudio, isSelection: Boolean) =
        buildIdentifiers(audio.artist, audio.title, audio.album, isSelection)
}
