/*
 * Finds a playable source for an item in a list of VK audios, trying a stored local file, then a
 * url remembered in urlCache, then a network lookup. getUrlData reads the stored path in a
 * callable, moves to the main thread, and in flatMap picks one of those three sources. Network
 * lookups are shared through pendingRequests under a key from funcIds, so callers asking for the
 * same audio join one request until it ends. urlCache is emptied by onChange and is the same map
 * in lists made by copy().
 */
package air.stellio.player.vk.plugin

import air.stellio.player.App
import air.stellio.player.Datas.ScheduledObservable
import air.stellio.player.Datas.v.MessageBundleBuilder
import air.stellio.player.Datas.main.UrlData
import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.actioncontroller.SingleActionListController
import air.stellio.player.Utils.printDebug
import air.stellio.player.Utils.MediaUtils
import air.stellio.player.menu.AudioList
import air.stellio.player.vk.api.model.VkAudio
import air.stellio.player.vk.api.model.VkUrlHolder
import air.stellio.player.vk.data.VkAudioSource
import air.stellio.player.vk.helpers.SearchVkUrlHelper
import air.stellio.player.vk.helpers.VkAudioListController
import air.stellio.player.vk.helpers.VkDB
import android.content.res.Resources
import android.text.TextUtils
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Function
import java.io.File
import java.util.concurrent.Callable

/**
 * The given list is used as is when it is already a MutableList and is copied into an ArrayList
 * otherwise.
 */
class VkAudios(state: VkState, list: List<VkAudio>) :
    AudioList<VkAudio>(state, list as? MutableList<VkAudio> ?: ArrayList(list)),
    Cloneable {

    /**
     * Maps an audio's url holder to its resolved url; it is a var so copy() can give the new list
     * this same map.
     */
    private var urlCache: MutableMap<VkUrlHolder, String> = hashMapOf()
    // In-flight url requests, shared per audio key until they terminate
    private val pendingRequests =
        hashMapOf<String, Observable<VkAudioSource>>()

    /**
     * Urls resolved for the previous contents are dropped whenever the list changes.
     */
    override fun onChange() {
        urlCache.clear()
    }

    override fun getUrlData(
        position: Int,
        ignoreCache: Boolean,
        useFallback: Boolean
    ): ScheduledObservable<UrlData<*>> {
        val audio = items[position]
        val observable = Observable.fromCallable(Callable {
            // A stored local file is preferred over any network url.
            val path = VkDB.instance.getCoverPath(audio)
            if (!TextUtils.isEmpty(path)) {
                val file = File(path!!)
                if (!file.exists()) {
                    // The stored file is gone, so its record is dropped
                    VkDB.instance.deleteCachedFile(path, audio.ownerId, audio.audioId)
                    org.greenrobot.eventbus.EventBus.getDefault()
                        .post(MessageBundleBuilder("air.stellio.player.action.downloaded"))
                    // Returning an empty path sends this audio down the cache and network branch
                    // below.
                    return@Callable ""
                }
            }
            path.orEmpty()
        })
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap { path ->
                    if (!ignoreCache && TextUtils.isEmpty(path)) {
                        // A remembered url is emitted at once, with no network request.
                        val src = urlCache[audio.urlHolder]
                        if (TextUtils.isEmpty(src)) {
                            val ids = funcIds(audio)
                            // A pending request for the same key is returned so the new subscriber
                            // joins it; when funcIds gives null, nothing is shared and a new
                            // request is built each time.
                            ids?.let { pendingRequests[it] } ?: let {
                                // The direct lookup through the web view controller; a
                                // NotFoundException from it also updates the audio's availability.
                                fun requestUrl() =
                                    VkPlugin.searchMusicWebViewController.loadTrackUrl(audio).map {
                                        VkAudioSource(it, audio, true)
                                    }.doOnError {
                                        if (it is Resources.NotFoundException) {
                                            audio.updateAvailability()
                                            AppLogger.logDebug(
                                                "hls url: Can't get url for the audio -2 (audios)"
                                            )
                                        }
                                    }.subscribeOn(AndroidSchedulers.mainThread())

                                val onlyOldSource = App.pref.getBoolean("onlyZSource", false)

                                // The exception is thrown inside flatMap, so subscribers get it as
                                // an error.
                                if (audio.isExplicit) {
                                    throw Resources.NotFoundException(audio.errorMessage)
                                }

                                // The helper is tried first only while the audio is marked
                                // playable (1) and the "onlyZSource" preference is off.
                                val currentObservable = if (audio.availableToPlay == 1 && !onlyOldSource) {
                                    // The two lambdas let the helper write to and read from this
                                    // list's urlCache.
                                    val helper = SearchVkUrlHelper(
                                        audio,
                                        position,
                                        items,
                                        state.itemId,
                                        state.isQueueModified,
                                        { key, u -> urlCache[key] = u },
                                        { urlCache[it.urlHolder] }
                                    )
                                    helper.getUrlObservableOrFallback(useFallback).map {
                                        // Only urls containing ".mp3" are remembered.
                                        if (it.url.contains(".mp3")) {
                                            urlCache[audio.urlHolder] = it.url
                                        }
                                        it
                                    }.onErrorResumeNext(Function<Throwable, ObservableSource<VkAudioSource>> {
                                        it.printDebug()
                                        // With no network the error is passed on; otherwise the
                                        // audio is marked -1, so later calls skip the helper and
                                        // use requestUrl directly.
                                        if (MediaUtils.isNetworkConnected() != true) throw it
                                        audio.availableToPlay = -1
                                        requestUrl()
                                    }).doFinally(Action {
                                        // The entry is removed on completion, error or disposal,
                                        // so a later call starts a new request.
                                        pendingRequests.remove(ids.orEmpty())
                                    }).share()
                                } else {
                                    // share() makes a single upstream subscription that every
                                    // joined subscriber receives.
                                    requestUrl().doFinally(Action {
                                        pendingRequests.remove(ids.orEmpty())
                                    }).share()

                                }

                                // Registered before anything subscribes, so a call that comes
                                // later finds this request.
                                if (ids != null) pendingRequests[ids] = currentObservable

                                currentObservable
                            }
                        } else {
                            Observable.just(VkAudioSource(src.orEmpty(), audio, true) as UrlData<*>)
                        }
                    } else {
                        // Reached when ignoreCache is set or a stored path exists; the path, which
                        // may be empty when ignoreCache is set, is emitted with false as the third
                        // argument.
                        Observable.just(VkAudioSource(path.orEmpty(), audio, false) as UrlData<*>)
                    }
                }

        return ScheduledObservable(observable, true)
    }

    /**
     * Both lists hold the same urlCache map, so urls cached by one, and a clear from either,
     * affect the other.
     */
    override fun copy(): VkAudios {
        val list = VkAudios(state as VkState, ArrayList(items))
        list.urlCache = urlCache
        return list
    }

    override fun createActionController(
        fragment: BaseFragment,
        withTags: Boolean
    ): SingleActionListController<*> {
        return VkAudioListController(fragment, this, withTags)
    }

    /**
     * Unlike copy(), the new list starts with an empty urlCache.
     */
    override fun withItems(list: List<VkAudio>) = VkAudios(state as VkState, list)

    override public fun clone(): VkAudios = super<AudioList>.clone() as VkAudios

    companion object {
        /**
         * Each read of the property returns a new lambda that calls buildFuncId.
         */
        val funcIds: (VkAudio) -> String?
            get() = { audio: VkAudio ->
                buildFuncId(audio)
            }

        // Key made of coverPath and the 3rd and 6th "/"-separated parts of the hash, or null if one is missing
        private fun buildFuncId(o: VkAudio): String? {
            // For example, hash "a/b/c/d/e/f" and coverPath "p" give "p_c_f"; a hash with fewer
            // than six parts gives null.
            val ids = o.hash?.split('/')
            val id3 = ids?.getOrNull(2)
            val id2 = ids?.getOrNull(5)

            return if (!id3.isNullOrEmpty() && !id2.isNullOrEmpty()) {
                "${o.coverPath}_${id3}_$id2"
            } else {
                null
            }
        }
    }
}
