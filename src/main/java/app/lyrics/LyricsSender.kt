package app.lyrics

import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * The search query places the artist before the title and removes text in round and square
 * brackets.
 */
object LyricsSender {

    /**
     * Строит строку поиска из исполнителя и названия:
     * 1. Объединение через " - ", если в названии ещё нет разделителя
     * 2. Исключение контента в скобках () и []
     */
    fun buildQuery(artist: String?, title: String?): String {
        val q = StringBuilder()
        val hasTitle = !title.isNullOrEmpty()
        val hasArtist = !artist.isNullOrEmpty()

        // Проверка на наличие разделителя " - " в строке title
        val findDelim = title?.contains(" - ") == true

        if (hasArtist && !findDelim) {
            q.append(artist)
            if (hasTitle) {
                q.append(" - ")
            }
        }

        // A null title adds nothing, so artist "A" alone gives "A" with no separator. If both are
        // null or empty, the result is "".
        q.append(title ?: "")

        // Удаление текста в скобках: сначала (), затем []
        var result = removeDelimited(q, '(' to ')')
        result = removeDelimited(result, '[' to ']')

        return result.toString()
    }

    /**
     * Удаляет подстроки от открывающего символа пары до закрывающего.
     * После каждого удаления сканирование начинается сначала.
     */
    private fun removeDelimited(source: StringBuilder, pair: Pair<Char, Char>): StringBuilder {
        var text = source
        var i = 0
        // This holds the last opening char seen, so the innermost pair goes first. "(a(b)c)"
        // becomes "(ac)" and then "".
        var opening: Int? = null

        while (i < text.length) {
            val char = text[i]
            when (char) {
                // Найден открывающий символ
                pair.first -> opening = i
                // Найден закрывающий символ и перед ним была открывающая скобка
                pair.second -> {
                    if (opening != null) {
                        // Удаляем подстроку в диапазоне от найденной скобки до текущей
                        text = StringBuilder(text.removeRange(opening, i + 1))
                        // Сбрасываем индексы и начинаем сканирование сначала
                        i = 0
                        opening = null
                        continue
                    }
                }
            }
            i++
        }
        return text
    }

    /**
     * The explicit component limits delivery to that one service. Without it, startService rejects
     * the intent on newer Android versions.
     */
    fun createServiceIntent(): Intent = Intent("com.flotty.lyrics.vk.action.RESPONSE").apply {
        setComponent(ComponentName("com.flotty", "com.flotty.BubbleService"))
    }

    fun sendLyrics(context: Context, requestId: String, lyrics: String?, query: String?, tagLyrics: String?, tagQuery: String?) {
        try {
            val intent = createServiceIntent().apply {
                putExtra("REQUEST_ID", requestId)
                // Null values are left out, so the receiver sees those extras as absent.
                lyrics?.let { putExtra("VK_LYRICS", it) }
                query?.let { putExtra("VK_QUERY", it) }
                tagLyrics?.let { putExtra("VK_TAG_LYRICS", it) }
                tagQuery?.let { putExtra("VK_TAG_QUERY", it) }
            }
            // Any exception from startService is dropped, and the caller gets no signal.
            context.startService(intent)
        } catch (ignored: Exception) {}
    }

    fun sendError(context: Context, requestId: String, errorText: String? = null, e: Throwable? = null) {
        try {
            val intent = createServiceIntent().apply {
                val buffer = StringBuilder()
                // When both are set, the two parts are joined with no separator: "error: aerror:
                // b". ERROR_MSG is always present, and it is "" when both are null.
                errorText?.let { buffer.append("error: $it") }
                e?.message?.let { buffer.append("error: $it") }
                putExtra("ERROR_MSG", buffer.toString())

                putExtra("REQUEST_ID", requestId)
            }
            context.startService(intent)
        } catch (ignored: Exception) {}
    }
}
