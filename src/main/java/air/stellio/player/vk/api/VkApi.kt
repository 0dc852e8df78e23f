/*
 * Exposes VK operations as RxJava observables. Each call builds a named JsRequest with positional
 * parameters and runs it through a web view controller, which returns the raw response string; a
 * per-call parser turns that string into models. Most calls use the shared AbsWebViewController
 * instance, while the mobile playlist fetch goes through the plugin's mobile controller. The
 * cached path, loadRequest, first replays the response stored in VkDB for the built request and
 * then emits the network result only when it changed. Batch edits send one request per track and
 * fold the boolean outcomes with mergeBooleanObservables, and the list filters trim results that
 * have already been loaded.
 */
package air.stellio.player.vk.api

import air.stellio.player.Datas.json.LyricsData
import air.stellio.player.Helpers.actioncontroller.SingleActionListController
import air.stellio.player.vk.api.model.Feed
import air.stellio.player.vk.api.model.PagedResponse
import air.stellio.player.vk.api.model.PlaylistVk
import air.stellio.player.vk.api.model.Profile
import air.stellio.player.vk.api.model.VkAudio
import air.stellio.player.vk.api.model.VkUrlHolder
import air.stellio.player.vk.data.VkAccount
import air.stellio.player.vk.data.VkTagData
import air.stellio.player.vk.fragments.LikeRepostInfo
import air.stellio.player.vk.helpers.VkDB
import air.stellio.player.vk.plugin.VkAudios
import air.stellio.player.vk.plugin.VkPlugin

import io.reactivex.Observable
import io.reactivex.functions.Function

import org.json.JSONObject

/**
 * Holds no fields of its own; every call creates a fresh JsRequest, so the only state shared
 * between calls is the VkDB cache used by loadRequest.
 */
object VkApi {

    fun isBroadcast(): Observable<Boolean> {
        return JsRequest("isBroadcast").request { parseBooleanWrappedResponse(it) }
    }

    fun setBroadcast(broadcast: Boolean): Observable<Boolean> {
        return JsRequest("audio_toggle_status").withParams(broadcast).request { parseBooleanWrappedResponse(it) }
    }

    /**
     * Reads the boolean at response.isBroadcast; JSONObject throws a JSONException if either key
     * is missing. Both broadcast calls share this parser, so setBroadcast reports the resulting
     * state rather than echoing its argument.
     */
    private fun parseBooleanWrappedResponse(s: String) =
            JSONObject(s)
                    .getJSONObject("response")
                    .getBoolean("isBroadcast")

    fun addToMyMusic(tracks: List<VkAudio>): Observable<Boolean> {
        // An empty batch succeeds at once with true and builds no request.
        if (tracks.isEmpty()) {
            return Observable.just(true)
        }
        val observables = ArrayList<Observable<Boolean>>()
        for (audio in tracks) {
            val hash = audio.firstHash
            // A single track without a first hash makes the whole call return an error instead of
            // a merged result, even if earlier tracks were fine.
            if (hash.isNullOrEmpty()) {
                return Observable.error(IllegalStateException("hash is null"))
            }

            val mappedRequest = JsRequest("audio_addAudio")
                    .withParams(audio.ownerId, audio.audioId, hash).request { true }
            observables.add(mappedRequest)
        }
        return observables.mergeBooleanObservables()
    }

    fun deleteFromMyMusic(tracks: List<VkAudio>): Observable<Boolean> {
        if (tracks.isEmpty()) {
            return Observable.just(true)
        }
        val observables = ArrayList<Observable<Boolean>>()
        for (audio in tracks) {
            // The hash field is split on '/' and the fourth segment is used, so "a/b/c/d/e" gives
            // "d". Fewer than four segments give null, and the call fails.
            val hash = audio.hash?.split('/')?.getOrNull(3)
            if (hash.isNullOrEmpty()) {
                return Observable.error(IllegalStateException("hash is null"))
            }

            val mappedRequest = JsRequest("audio_deleteAudio")
                    .withParams(audio.ownerId, audio.audioId, hash).request { true }
            observables.add(mappedRequest)
        }
        return observables.mergeBooleanObservables()
    }

    /**
     * Searches only the current user's own tracks. The user's list is loaded and then filtered
     * locally by title or artist, case-insensitively, and the second argument caps the number of
     * matches.
     */
    fun searchAudio(
        query: String,
        offset: Int = Integer.MAX_VALUE
    ): Observable<List<VkAudio>> =
            getTracksFromUser(VkAccount.getInstance().userId).filterAudios(query, offset)

    fun getTracksFromUser(userId: Long, offset: Int = 0, count: Int = 6100):
            Observable<List<VkAudio>> =
            JsRequest("audio_getUserList")
                    .withParams(userId, offset, count)
                    .loadRequest("user_getFriendsList",
                        parser = VkAudio.Companion::parseAudioList)

    fun getFriends(userId: Long, cacheId: String?): Observable<List<Profile>> =
            JsRequest("user_getFriendsList")
                    .withParams(userId)
                    .request(cacheId) { Profile.parseListFriends(it) }

    fun getWall(userId: Long, offset: String):
            Observable<PagedResponse<Feed>> =
            JsRequest("vk_getWall")
                    .withParams(userId, offset)
                    .request("audio_getUserList") { Feed.parseFeedList(it) }

    fun getGroups(userId: Long, cacheId: String?): Observable<List<Profile>> =
            JsRequest("user_getGroupsList")
                    .withParams(userId)
                    .request(cacheId) { Profile.parseListGroups(it) }

    fun getProfile(): Observable<Profile> =
            JsRequest("user_getInfo").request(wrappedParser(Profile::class.java, "user"))

    fun getNewsFeed(offset: String): Observable<PagedResponse<Feed>> =
            JsRequest("user_getNewsfeed")
                    .withParams("top", offset)
                    .request { Feed.parseFeedList(it) }

    fun getLikesNewsFeed(offset: String): Observable<PagedResponse<Feed>> =
            JsRequest("user_getLikesNewsfeed")
                    .withParams(offset)
                    .request { Feed.parseFeedList(it) }

    /**
     * Goes through the cached path with no cacheId, so a stored block is shown first and is
     * replaced only when the network answer differs.
     */
    fun getRecommendations(userId: Int): Observable<List<VkAudio>> {
        val requestName = "audio_recomsBlock"
        return JsRequest(requestName)
                .withParams(userId)
                .loadRequest {
                    VkAudio.parseAudioList(it)
                }
    }

    fun searchUsers(query: String, offset: Int = 0, cacheId: String? = null): Observable<List<Profile>> =
            JsRequest("vk_searchUsers")
                    .withParams(query, offset)
                    .loadRequest(cacheId, parser = Profile.Companion::parseListUsersSearch)

    fun searchGroups(query: String, offset: Int = 0, cacheId: String? = null): Observable<List<Profile>> =
            JsRequest("vk_searchGroups")
                    .withParams(query, offset)
                    .loadRequest(cacheId, parser = Profile.Companion::parseListGroupsSearch)

    fun searchGlobalAudio(query: String, cacheId: String? = null): Observable<List<VkAudio>> =
            JsRequest("audio_searchTracks")
                    .withParams(query)
                    .request(cacheId) { VkAudio.parseAudioList(it) }

    /**
     * The controller can be injected here and defaults to the shared instance. The parsed holders
     * come straight from the controller, without VkDB caching.
     */
    fun getTrackUrls(
        ids: String,
        webViewController: AbsWebViewController = AbsWebViewController.getOrCreateInstance()
    ): Observable<List<VkUrlHolder>> =
            webViewController.loadRequest(JsRequest("playlist_getTracksUrl")
                    .withParams(ids), VkUrlHolder.Companion::parse)

    fun getAudioTags(track: VkAudio): Observable<VkTagData> =
            JsRequest("audio_getAudioTags")
                    .withParams(track.ownerId, track.audioId)
                    .request { VkTagData.parse(it) }

    fun mGetAudiosFromPlaylist(
        ownerId: Long,
        playlistId: Long, offset: Int, hash: String?): Observable<List<VkAudio>> =
            VkPlugin.vkMobileWebViewController.loadRequest(JsRequest("playlist_getFullList_m")
                    .withParams(ownerId, playlistId, offset, hash), {
                        // Each list entry is a JSON array whose positions feed the VkAudio
                        // constructor in order, and the value at index 4 is trimmed. Missing
                        // positions fall back to the opt defaults, an empty string or 0.
                        JSONObject(it).getJSONArray("list").parseListWithIndex { i ->
                            val arr = getJSONArray(i)
                            VkAudio(
                                    arr.optString(3),
                                    arr.optLong(1),
                                    arr.optLong(0),
                                    arr.optString(4).trim(),
                                    null,
                                    arr.optInt(5),
                                    0L,
                                    arr.optString(2),
                                    null,
                                    1
                            )
                        }
                    })

    fun getUserPlaylists(userId: Long, track: VkAudio): Observable<List<PlaylistVk>> =
            JsRequest("playlist_getUserPlaylists")
                    .withParams(userId, track.ownerId, track.audioId)
                    .request { PlaylistVk.parseUserPlaylistsVk(it) }

    fun addPlaylist(name: String): Observable<PlaylistVk> =
            JsRequest("playlist_addList")
                    .withParams(VkAccount.getInstance().userId, name, "")
                    .request { PlaylistVk.parseAddPlaylistVk(it) }

    fun addTrackToPlaylist(
        track: VkAudio,
        playlistVk: PlaylistVk,
        follow: Boolean
    ): Observable<Boolean> =
            addToPlaylist(listOf(track), playlistVk, follow)

    fun addToPlaylist(
        tracks: List<VkAudio>, playlistVk: PlaylistVk,
        follow: Boolean
    ): Observable<Boolean> {
        // Following requires the playlist's access key. When not following, a null key is passed
        // through as a parameter and the flag is sent as 0.
        if (follow && playlistVk.accessKey.isNullOrEmpty()) {
            return Observable.error(IllegalStateException("hash is null"))
        }
        // Sends one playlist_addAudio request per track and folds them, so a single false anywhere
        // makes the combined result false.
        return tracks.map {
                    JsRequest("playlist_addAudio")
                            .withParams(
                                VkAccount.getInstance().userId,
                                it.ownerId,
                                playlistVk.id,
                                it.audioId,
                                playlistVk.accessKey,
                                if (follow) 1 else 0
                            ).request { true }
                }.mergeBooleanObservables()
    }

    fun addOtherPlaylistToMine(playlistVk: PlaylistVk): Observable<Boolean> {
        // Adding someone else's playlist always needs its access key, so a missing key fails
        // before any request is made.
        if (playlistVk.accessKey.isNullOrEmpty()) {
            return Observable.error<Boolean>(IllegalStateException("hash is null"))
        }
        return JsRequest("playlist_follow")
                .withParams(playlistVk.ownerId, playlistVk.id, playlistVk.accessKey)
                .request { true }
    }

    fun getUserAllPlaylists(userId: Long): Observable<List<PlaylistVk>> =
            JsRequest("playlist_getUserAllPlaylists").withParams(userId)
                    .loadRequest("vk_getWall") { PlaylistVk.parseAllPlaylistsVk(it) }

    fun deletePlaylist(playlistVk: PlaylistVk): Observable<Boolean> =
            JsRequest("playlist_deleteList")
                    .withParams(playlistVk.ownerId, playlistVk.id)
                    .request { true }

    fun renamePlaylist(playlistVk: PlaylistVk, newName: String): Observable<PlaylistVk> =
            JsRequest("playlist_renameList")
                    .withParams(playlistVk.ownerId, playlistVk.id, newName, null)
                    .request { PlaylistVk.parseAddPlaylistVk(it) }

    fun getPlaylistVk(ownerId: Long, id: Long, accessKey: String?): Observable<PlaylistVk> =
            JsRequest("playlist_getFullList")
                    .withParams(ownerId, id)
                    .withEndParams(accessKey)
                    .loadRequest { PlaylistVk.parse(JSONObject(it)) }

    fun savePlaylist(name: String?, playlistVk: PlaylistVk, audios: List<VkAudio>): Observable<Boolean> {

        // Joins each track's coverPath with commas and no leading separator, so three tracks give
        // "a,b,c".
        val aids = StringBuilder()
        for (audio in audios) {
            if (aids.isNotEmpty()) {
                aids.append(",")
            }
            aids.append(audio.coverPath)
        }

        // A missing cover and an empty photo list are both sent as empty strings, so the parameter
        // count stays fixed.
        return JsRequest("playlists_save")
                .withParams(name, playlistVk.ownerId, playlistVk.title,
                        playlistVk.cover ?: "",
                        playlistVk.id,
                        playlistVk.photos.getOrElse(0) { "" },
                        aids.toString()
                        )
                .request { true }
    }

    fun getUrl(url: String): Observable<String> =
            JsRequest("getUrl").withParams(url)
                    .request { it.substring(1, it.length - 1) }

    fun repost(
        objectId: String, ownerId: Long,
        repostMessage: String, isPost: Boolean, cacheKey: String?
    ): Observable<LikeRepostInfo> {
        // Repost takes two requests: publishBox supplies a hash, and vk_repost then uses that
        // hash. Both results are read right after their subscribe calls return, inside this
        // callable.
        return Observable.fromCallable<LikeRepostInfo> {
            var hash: String? = null
            var result: LikeRepostInfo? = null
            var error: Throwable? = null
            publishBox(objectId, isPost, cacheKey).subscribe({ hash = it }, { error = it })
            // An empty or missing hash skips the repost request, and result stays null.
            if (!hash.isNullOrEmpty()) {
                val t = if (isPost) "wall" else ""
                JsRequest("vk_repost")
                        .withParams(objectId, repostMessage, "", ownerId, hash, cacheKey, t)
                        .request { LikeRepostInfo.parseLikeRepostInfo(it) }
                        .subscribe({ result = it }, { error = it })
            }
            // An error from either request is rethrown, so it reaches the subscriber of the
            // returned observable.
            if (error != null) {
                throw error!!
            }
            result
        }
    }

    fun findLyrics(query: String, vkAudio: VkAudio): Observable<List<LyricsData>> {
        // A lyricsId of 0 means there is nothing to fetch, so the observable completes without
        // emitting or sending a request.
        if (vkAudio.lyricsId == 0.toLong()) {
            return Observable.empty()
        }
        val url = vkAudio.coverPath
        return JsRequest("audio_getLyrics").withParams(url, vkAudio.lyricsId, query)
                .request { LyricsData.parseList(it) }
    }

    fun likeUpdate(wallId: String, like: Boolean): Observable<LikeRepostInfo> =
            JsRequest("wall_likeUpd")
                    .withParams(wallId, if (like) 1 else 0)
                    .request { LikeRepostInfo.parseLikeRepostInfo(it) }

    fun publishBox(
        objectId: String,
        post: Boolean,
        cacheKey: String?
    ): Observable<String> =
            JsRequest("vk_publishBox")
                    .withParams(objectId, cacheKey)
                    .request {
                        // Posts and other objects carry their hash under different keys in the
                        // same response object.
                        val key = if (post) "shHash" else "imHash"
                        return@request getStringFromResponse(it, key)
                    }

    private fun getStringFromResponse(s: String, key: String): String =
            JSONObject(s)
                    .getJSONObject("response")
                    .getString(key)

    fun reorderAudios(before: Long, after: Long): Observable<Boolean> =
            JsRequest("audio_reorderAudios")
                    .withParams(VkAccount.getInstance().userId, before, after)
                    .request { true }

    fun setAudioTags(track: VkAudio, vkTagData: VkTagData): Observable<VkAudio> {
        // Here the second '/'-separated segment is used, so "a/b/c" gives "b". An empty field
        // fails before anything is sent.
        val hash = track.hash?.split('/')?.getOrNull(1)
        if (hash.isNullOrEmpty()) {
            return Observable.error(IllegalStateException("hash is null"))
        }

        return JsRequest("audio_setAudioTags")
                .withParams(track.ownerId, track.audioId, hash,
                        vkTagData.title, vkTagData.artist, vkTagData.genreId, vkTagData.lyrics,
                        vkTagData.privacy, vkTagData.autocover)
                .request { VkAudio.parseSingle(it) ?: throw IllegalStateException("no track in the response") }
    }

    fun broadcastVk(audio: VkAudio): Observable<Boolean> {
        // Builds the "owner_audio" form, so owner 5 and audio 7 give "5_7".
        val audioId = "${audio.ownerId}_${audio.audioId}"
        return JsRequest("audio_status").withParams(audioId)
                .request { true }
    }

    /**
     * Plain request: no VkDB lookup, and the parsed response is emitted as the controller delivers
     * it.
     */
    private fun <T> JsRequest.request(parser: (String) -> T): Observable<T> =
            AbsWebViewController.getOrCreateInstance().loadRequest(this, parser)

    /**
     * Same as the plain form, but the cacheId is handed on to the controller.
     */
    private fun <T> JsRequest.request(cacheId: String?, parser: (String) -> T): Observable<T> =
            AbsWebViewController.getOrCreateInstance().loadRequest(this, parser, cacheId)

    // With caching, the stored response is emitted first and the network response
    // is emitted only when it differs from the stored one.
    private fun <T : Any> JsRequest.loadRequest(
        cacheId: String? = null,
        useCache: Boolean = true,
        parser: (String) -> T
    ): Observable<T> {
        // The cache key is the built request, so the same method with the same parameters shares
        // one entry.
        val cached = { VkDB.instance.getCache(this.build()) }
        val block: (String) -> Any? = if (useCache) {
            { jsonData: String ->
                val cachedData = cached()
                VkDB.instance.putCache(this.build(), jsonData)
                // Unit marks an unchanged response, so the parser is skipped and nothing is
                // emitted for it.
                if (cachedData != jsonData) parser(jsonData) else Unit
            }
        } else {
            { jsonData: String -> parser(jsonData) }
        }
        val respO = AbsWebViewController.getOrCreateInstance().loadRequest(this, block, cacheId)
        return if (useCache) {
            // Concatenation keeps the order: cache first, then network. With A stored and A
            // returned, only A is emitted; with B returned, A then B; with no stored value, only
            // the network result.
            Observable.concat<T>(
                    listOf(Observable.create<T>(RequestEmitter(cached,
                            parser)), respO.flatMap {
                        if (it is Unit) Observable.empty<T>() else Observable.just(it as T)
                    }))
        } else {
            // Without caching, the block already returned the parsed value, so a cast is enough.
            respO.map { it as T }
        }
    }
}

/**
 * Folds the list left to right with flatMap, so each observable is subscribed from within the
 * previous one's emission. With [true, false, true] the result is false, because once false is
 * seen, later values are mapped to false.
 */
fun List<Observable<Boolean>>.mergeBooleanObservables(): Observable<Boolean> {
    // A single observable is returned unchanged, with no chaining.
    if (size == 1) return get(0)
    var mainObservable: Observable<Boolean>? = null
    forEach { currentObservable ->
        mainObservable = if (mainObservable == null) {
            currentObservable
        } else mainObservable?.flatMap(
            Function<Boolean, Observable<Boolean>> { mainValue ->
                if (mainValue) currentObservable else currentObservable.map { false }
            }
        )
    }
    return mainObservable!!
}

/**
 * Keeps profiles whose name contains the query, ignoring case, and drops profiles with a null
 * name.
 */
fun Observable<List<Profile>>.filterProfiles(query: String, count: Int = Int.MAX_VALUE): Observable<List<Profile>> {
    return filterObservableList(
        { it.name?.contains(query, true) == true },
        count
    )
}

fun <T> Observable<List<T>>.filterObservableList(
    filter: (T) -> Boolean,
    count: Int
): Observable<List<T>> {
    // The capacity is min(count, size), so a huge count such as Int.MAX_VALUE does not
    // pre-allocate a huge list.
    return map { list ->
        val filteredList = ArrayList<T>(
            Math.min(
                count,
                list.size
            )
        )
        for (item in list) {
            if (filter(item)) {
                filteredList.add(item)
                // Stops scanning once count matches are kept: count 2 over three matching items
                // keeps the first two.
                if (filteredList.size >= count) break
            }
        }
        return@map filteredList
    }
}

/**
 * A track matches when its title or its artist contains the query, ignoring case; null fields
 * never match.
 */
fun Observable<List<VkAudio>>.filterAudios(query: String, count: Int): Observable<List<VkAudio>> {
    return filterObservableList(
        { it.title?.contains(query, true) == true || it.artist?.contains(query, true) == true },
        count
    )
}
