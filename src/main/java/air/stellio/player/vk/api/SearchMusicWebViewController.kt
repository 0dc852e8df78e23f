package air.stellio.player.vk.api

import air.stellio.player.App
import air.stellio.player.Utils.MediaUtils
import air.stellio.player.vk.api.model.VkAudio
import android.content.res.Resources
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import org.json.JSONObject

class SearchMusicWebViewController : BaseVkWebViewController() {
    private var sourceIndex = App.pref.getInt("musicSource", 0)

    private fun nextSource(): Int {
        sourceIndex++

        if (sourceIndex >= urls.size)
            sourceIndex = 0
        App.pref.edit().putInt("musicSource", sourceIndex).apply()

        stopAndReset()

        return sourceIndex
    }

    override fun isValidPage(url: String?) = url?.contains(hosts[sourceIndex].reversed()) == true

    override val initialUrl: String get() = urls[sourceIndex].reversed()

    override val jsInterfaceName = "StellioSearch"

    private fun loadUrlOneSource(
        audio: VkAudio,
        sourceIndex: Int
    ): Observable<String> {
        val request = JsRequest("getTracksUrl")
        request.withParams(
            audio.artist,
            audio.title,
            MediaUtils.formatSeconds(audio.duration.toInt()),
            sourceIndex + 1
        )
        return loadRequest(request, { response: String ->
            JSONObject(response)
                .optJSONObject("response")
                ?.getString("mp3")
                ?: throw Resources.NotFoundException(audio.errorMessage)
        })
    }

    fun loadTrackUrl(audio: VkAudio): Observable<String> {
        var pos = 0

        return Observable.just("")
            .flatMap {
                loadUrlOneSource(
                    audio = audio,
                    sourceIndex = if (pos == 0) sourceIndex else nextSource()
                )
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .also { pos++ }
            }
            .retry((urls.size - 1).toLong())
    }

    companion object {
        private val urls = arrayOf(
            "ten.vecyaz//:ptth",
            "/ikiw.a14--nx.cisumv//:sptth",
            "ten.ytrap3pm//:ptth"
        )

        private val hosts: Array<String> = arrayOf(
            "ten.vecyaz",
            "ikiw.a14--nx.cisumv",
            "ten.ytrap3pm"
        )
    }
}
