package air.stellio.player.vk.api

import air.stellio.player.Datas.json.LyricsData
import io.reactivex.Observable

class GeniusWebViewController : BaseVkWebViewController() {
    override fun getInitialUrl(): String {
        return "https://genius.com/static/licensing"
    }

    override fun getJsInterfaceName(): String {
        return "StellioGenius"
    }

    override fun isValidPage(url: String?) = url?.contains("genius.com") == true

    fun loadLyrics(query: String): Observable<List<LyricsData>> {
        val request = JsRequest("getLyrics")
        request.withParams(query)
        request.withEndParams(3)
        return sendRequest(request, LyricsData.Companion::parseGenius)
    }
}
