/*
 * Resolves a playable stream source for one VK audio. getUrlObservableOrFallback first asks the
 * shared SearchForceVkUrlHelper held in the companion object, and on any error from it switches to
 * buildUrlObservable. buildUrlObservable either requests track URLs by id (when the audio has no
 * oldUrl) or resolves the stored oldUrl. The two callbacks link the helper to the caller's cache:
 * readCacheFn tells the force helper which neighbouring tracks are already cached, and saveCacheFn
 * receives the non-playlist URL found by the id lookup.
 */
package air.stellio.player.vk.helpers

import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Utils.printDebug
import air.stellio.player.Utils.validateUrl
import air.stellio.player.vk.api.VkApi
import air.stellio.player.vk.api.model.VkAudio
import air.stellio.player.vk.api.model.VkUrlHolder
import air.stellio.player.vk.data.VkAudioSource
import air.stellio.player.vk.plugin.VkAudios

import android.annotation.SuppressLint

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

class SearchVkUrlHelper(
        val audio: VkAudio,
        private val position: Int,
        private val tracks: MutableList<VkAudio>?,
        forceType: Int,
        isRecommendation: Boolean,
        val saveCacheFn: (VkUrlHolder, String) -> Unit,
        val readCacheFn: (VkAudio) -> String?
) {

    /**
     * Both branches validate the URL and wrap it in a VkAudioSource for the same audio, with true
     * as the third argument.
     */
    private fun buildUrlObservable(): Observable<VkAudioSource> {
        return if (audio.oldUrl.isNullOrEmpty()) {
            // This runs inside the error-resume function of getUrlObservableOrFallback, so the
            // exception reaches subscribers as an error of the returned observable instead of
            // escaping the caller.
            val cachedId = VkAudios.funcIds(audio) ?: throw IllegalArgumentException("Incorrect trackId with cache. So we can't get url")
            // The fold keeps the first holder with a non-null url whose id and ownerId equal the
            // audio's. For example, with holders (id 5, owner 1, url a) and (id 5, owner 1, url b)
            // and audio 5/1, the result is a, and only a is offered to saveCacheFn.
            VkApi.getTrackUrls(cachedId)
                    .map { value ->
                        val url = value.filter { it.url != null }
                                .fold(initial = null) { acc: String?, vkUrlHolder ->
                                    if (acc == null && audio.audioId == vkUrlHolder.id && audio.ownerId == vkUrlHolder.ownerId) {
                                        // URLs containing ".m3u" are still returned for playback
                                        // but are never handed to saveCacheFn.
                                        if (!vkUrlHolder.url!!.contains(".m3u")) {
                                            saveCacheFn(vkUrlHolder, vkUrlHolder.url!!)
                                        }
                                        vkUrlHolder.url
                                    } else
                                        acc
                                }
                        AppLogger.logDebug("hls: got vk url - $url")
                        url.validateUrl()
                        VkAudioSource(url!!, audio, true)
                    }
        } else {
            VkApi.getUrl(audio.oldUrl!!).map {
                it.validateUrl()
                VkAudioSource(it, audio, true)
            }
        }
    }

    /**
     * With force2 the force helper gets only the audio. Otherwise it also gets the track list and
     * position, plus a predicate that counts a track as cached whenever readCacheFn returns
     * non-null for it.
     */
    @SuppressLint("CheckResult")
    private fun getForceMusicVkSourceObservable(force2: Boolean): Observable<VkAudioSource> {
        AppLogger.logDebug("js: force music vk source observable YEAH YEAH")
        return if (force2) {
            searchForceVkUrlHelper.getUrlDataObservable(audio)
        } else {
            with(searchForceVkUrlHelper) {
                getUrlDataObservable(audio, tracks, position, false) {
                    readCacheFn(it) != null
                }
            }
        }
    }

    /**
     * The force helper is always tried first with force2 = force, and any error from it falls back
     * to buildUrlObservable.
     */
    fun getUrlObservableOrFallback(force: Boolean): Observable<VkAudioSource> =
            getForceMusicVkSourceObservable(force)
                    .onErrorResumeNext(Function<Throwable, ObservableSource<out VkAudioSource>> { ex ->
                        ex.printDebug()
                        buildUrlObservable()
                    })

    companion object {

        // One instance is created on first use and shared by every SearchVkUrlHelper and by
        // VkAudioListController.createDownloadData.
        val searchForceVkUrlHelper: SearchForceVkUrlHelper by lazy {
            SearchForceVkUrlHelper()
        }
    }

}
