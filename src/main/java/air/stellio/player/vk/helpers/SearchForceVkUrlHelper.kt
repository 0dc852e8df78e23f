/*
 * Resolves playable stream URLs for VK audios by copying batches of tracks into a "recently
 * listened" playlist on the user's account and reading that playlist back for its per-track URLs.
 * Those URLs go into an in-memory cache, keyed by album, artist-title and duration. A queue of
 * recently played audios supplies the batches. getUrlDataObservable either serves a cached URL or
 * runs loadTempUrls, which finds or creates the playlist, saves missing tracks, refetches the
 * playlist and caches its URLs through saveTempUrls. The caller then gets a VkAudioSource built
 * from the URL that VkApi.getUrl returns.
 */
package air.stellio.player.vk.helpers

import air.stellio.player.App
import air.stellio.player.Fragments.PrefFragment
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Utils.validateUrl
import air.stellio.player.vk.api.VkApi
import air.stellio.player.vk.api.model.PlaylistVk
import air.stellio.player.vk.api.model.VkAudio
import air.stellio.player.vk.data.VkAccount
import air.stellio.player.vk.data.VkAudioSource
import io.marketing.dialogs.DialogUtils
import io.reactivex.Observable
import java.util.Collections

class SearchForceVkUrlHelper {
    /**
     * Queue of recent audios with no cached URL yet, oldest first; they serve as the batch to
     * resolve when a requested audio has no source list of its own.
     */
    private val recentAudios = Collections.synchronizedList(mutableListOf<VkAudio>())
    /**
     * Maps cache keys to raw URLs, or to the not-found marker when the playlist returned the track
     * without a URL.
     */
    @Suppress("JoinDeclarationAndAssignment")
    private var tempUrls: MutableMap<String, String>

    init {
        tempUrls = mutableMapOf()
    }

    /**
     * Returns null when the audio was never resolved, an empty string when it was resolved without
     * a URL, and the URL otherwise.
     */
    private fun findTempUrl(audio: VkAudio): String? {
        val url = tempUrls[buildCacheKey(audio)]

        // Audios without a url are stored with a marker value and reported as an empty url
        return if (url == "mp3_file_was_not_found") "" else url
    }

    /**
     * Two different audios with the same trimmed album, artist-title and duration share one key
     * and so one cached URL.
     */
    private fun buildCacheKey(audio: VkAudio): String {
        return "${audio.album?.trim()}_${audio.artistTitle?.trim()}_${audio.duration}"
    }

    /**
     * Audios already resolved or marked explicit are never queued and are filtered out of source
     * batches.
     */
    private fun isFiltered(audio: VkAudio): Boolean {
        return findTempUrl(audio) != null || audio.isExplicit
    }

    /**
     * Drops from the queue every audio of the batch that now has a cache entry, including entries
     * marked as not found.
     */
    private fun removeAudios(audios: List<VkAudio>) {
        val count = recentAudios.size
        val audiosToRemove = mutableListOf<VkAudio>()

        audios.forEach {
            if (findTempUrl(it) != null) {
                audiosToRemove.add(it)
            }
        }

        recentAudios.removeAll(audiosToRemove)

        AppLogger.logDebug("#SearchForceVkUrl removeAudios: before remove = $count, after remove = ${recentAudios.size}")
    }

    /**
     * Audios that are already queued, already resolved or explicit are skipped.
     */
    fun addRecentAudio(audio: VkAudio) {
        if (recentAudios.contains(audio)) {
            return
        }

        if (!isFiltered(audio)) {
            // The oldest entry is dropped only when the size is above 200, so a queue of 200 or
            // 201 ends at 201 after the add.
            if (recentAudios.size > 200) {
                recentAudios.removeAt(0)
            }

            recentAudios.add(audio)
        }
    }

    /**
     * With isFast set, or a cache hit, no network batch is run; an empty cached value leads to the
     * exception further down.
     */
    fun getUrlDataObservable(
            audio: VkAudio,
            sourceAudios: List<VkAudio>? = null,
            index: Int? = null,
            isFast: Boolean = false,
            checkIgnoreAction: ((audio: VkAudio) -> Boolean)? = null
    ): Observable<VkAudioSource> {
        val tempUrl = findTempUrl(audio)

        AppLogger.logDebug("\n#SearchForceVkUrl tempUrl[${buildCacheKey(audio)}] = $tempUrl, isFast = $isFast")

        val needLoadUrl =
                if (tempUrl == null && !isFast) {
                    var isNeedFilter = false
                    // A caller's list is used only when the audio is not queued, and then resolved
                    // or explicit items are filtered from it.
                    val audios = if (sourceAudios != null && !recentAudios.contains(audio)) {
                        isNeedFilter = true
                        sourceAudios
                    } else {
                        recentAudios
                    }

                    AppLogger.logDebug("#SearchForceVkUrl start search: isNeedFilter = $isNeedFilter, checkIgnoreAction = $checkIgnoreAction")

                    // The caller's index is used for a filtered source list or when no source list
                    // was given; otherwise the audio's position in the chosen list is looked up.
                    // An out-of-range index falls back to resolving the audio alone.
                    val processedAudios = selectAudioPage(
                            audios,
                            index?.takeIf { isNeedFilter || sourceAudios == null } ?: audios.indexOf(audio),
                            if (checkIgnoreAction == null && !isNeedFilter) null
                            else { x -> checkIgnoreAction?.invoke(x) ?: false || (isNeedFilter && isFiltered(x)) }) ?: listOf(audio)

                    AppLogger.logDebug("#SearchForceVkUrl sourceAudios.size = ${audios.size}, processedAudios.size = ${processedAudios.size}")

                    // After the batch is cached, the resolved entries leave the queue and this
                    // audio's own entry is read, which may still be null.
                    loadTempUrls(processedAudios).map<String> {
                        removeAudios(processedAudios)

                        findTempUrl(audio)
                    }
                } else {
                    // A cached empty value becomes an empty string here and is turned into an
                    // error by the next step.
                    Observable.just(tempUrl ?: "")
                }

        return needLoadUrl
                .flatMap {
                    // Covers both a not-found marker and an audio the batch did not return.
                    if (it.isEmpty()) {
                        throw Exception("oldUrl is null $audio")
                    }
                    VkApi.getUrl(it)
                }
                .map {
                    AppLogger.logDebug("#SearchForceVkUrl resultUrl = $it")
                    it.validateUrl()

                    VkAudioSource(it, audio, true)
                }
    }

    /**
     * Expects a non-empty list, since the playlist lookup uses the first audio; deferring makes
     * each subscription run the lookup again.
     */
    private fun loadTempUrls(audios: List<VkAudio>): Observable<Unit> {
        var fm: PlaylistVk? = null

        return Observable.defer { findPlaylistForAudio(audios[0]) }
                .flatMap { pls ->
                    fm = pls

                    VkApi.getPlaylistVk(pls.ownerId, pls.id, pls.accessKey)
                }
                .flatMap { pls ->
                    // The playlist is only updated when some of the audios are not in it yet
                    val needFill = audios.all { audio ->
                        val key = buildCacheKey(audio)
                        pls.audios!!.any { buildCacheKey(it) == key }
                    }

                    // Saving is skipped when every audio's key already appears in the fetched
                    // playlist.
                    if (needFill)
                        Observable.just(true)
                    else
                        VkApi.savePlaylist(pls.accessKey, fm!!, audios)
                }
                .flatMap {
                    // Reads the playlist from offset 0 so the cache gets URLs for all its tracks,
                    // not only this batch.
                    VkApi.mGetAudiosFromPlaylist(
                            fm!!.ownerId,
                            fm!!.id,
                            0,
                            fm!!.accessKey)
                }
                .map { saveTempUrls(it) }
    }

    /**
     * The playlist's id is kept in preferences so later lookups can match it even after a rename.
     */
    private fun findPlaylistForAudio(audio: VkAudio): Observable<PlaylistVk> {
        return VkApi.getUserPlaylists(VkAccount.getInstance().userId, audio)
                .flatMap {
                    // Zero means no id is stored yet; a zero playlist id never counts as a match.
                    val addToRecentlySaved = App.pref.getLong("recentlyListenedVk", 0)

                    // Either the saved playlist or one titled as recently listened
                    val playlist = it.firstOrNull { pls ->
                        pls.id != 0L && pls.id == addToRecentlySaved ||
                                pls.title.trim().equals("Listened recently", true) ||
                                pls.title.trim().equals("Недавно прослушанные", true)
                    }

                    AppLogger.logDebug("hls: get user pls id = $addToRecentlySaved, pls = $playlist, list = $it")

                    // A new playlist gets one of the two fixed titles, chosen by comparing the
                    // last used locale with the app language, and its id is stored.
                    if (playlist == null) {
                        VkApi.addPlaylist(
                                if (!DialogUtils.getLastUsedLocale().contains(PrefFragment.getLanguage()))
                                    "Listened recently"
                                else
                                    "Недавно прослушанные"
                        )
                                .map {
                                    App.pref
                                            .edit()
                                            .putLong("recentlyListenedVk", it.id)
                                            .apply()

                                    AppLogger.logDebug("hls: added pls ${it.id}")

                                    it
                                }
                    } else {
                        // An id that is already stored is never replaced by a playlist found by
                        // title.
                        if (addToRecentlySaved == 0L) {
                            App.pref
                                    .edit()
                                    .putLong("recentlyListenedVk", playlist.id)
                                    .apply()
                        }

                        Observable.just(playlist)
                    }
                }
    }

    /**
     * Returns null for an out-of-range index; for example, with 100 audios and index 70, the
     * window is items 70 to 99.
     */
    private fun selectAudioPage(audios: List<VkAudio>, index: Int, ignoreCallback: ((audio: VkAudio) -> Boolean)?): List<VkAudio>? {
        val count = audios.size

        if (index < 0 || count <= index) {
            return null
        }

        // Lists under 40 items are taken whole, whatever the index.
        var processingAudios: List<VkAudio> =
                if (audios.size < 40) audios else audios.subList(index, minOf(index + 40, audios.size))

        if (ignoreCallback != null) {
            processingAudios = processingAudios
                    .filter { !ignoreCallback(it) }
        }

        // Caps the result at 40 after filtering, which only matters for short lists taken whole.
        processingAudios = processingAudios.subList(0, minOf(40, processingAudios.size))

        return processingAudios
    }

    fun saveTempUrls(audios: List<VkAudio>) {
        audios.forEach { audio ->
            val oldUrl = audio.oldUrl
            // A blank URL is stored as the marker so the audio counts as resolved and is not
            // requested again.
            val url = if (oldUrl.isNullOrBlank()) "mp3_file_was_not_found" else oldUrl

            tempUrls[buildCacheKey(audio)] = url

            AppLogger.logDebug("#SearchForceVkUrl save tempUrlList[${buildCacheKey(audio)}] = $url")
        }
    }
}
