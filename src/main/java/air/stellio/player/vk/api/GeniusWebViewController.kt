package air.stellio.player.vk.api

import air.stellio.player.Datas.json.LyricsData
import io.reactivex.Observable

class GeniusWebViewController : BaseVkWebViewController() {
    override val initialUrl: String
        get() = "https://genius.com/static/licensing"

    override val jsInterfaceName: String
        get() = "StellioGenius"

    override fun isValidPage(url: String?) = url?.contains("genius.com") == true

    fun loadLyrics(query: String): Observable<List<LyricsData>> {
        val request = JsRequest("getLyrics")
        request.withParams(query)
        request.withEndParams(3)
        return loadRequest(request, LyricsData.Companion::parseSearchResults)
    }
}
