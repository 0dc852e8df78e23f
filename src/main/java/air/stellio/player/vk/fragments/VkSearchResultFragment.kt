/*
 * Builds VK music search results as an ordered stream of categories: filter matches, saved tracks,
 * the account's own tracks, global tracks, groups, users and profile lists. getCategoryObservables
 * assembles four category sources that share one list of already shown track sets, which each
 * track category checks so it can drop tracks listed earlier. searchCategories runs those sources
 * one after another and prefixes each emission with the categories already delivered, so the
 * screen receives a growing list. loadData and postStopRefresh count finished categories to decide
 * when refreshing ends, and getPlaceholderFragment and onBackPressed step back through the VkState
 * history.
 */
package air.stellio.player.vk.fragments

import air.stellio.player.Datas.SearchCategory
import air.stellio.player.Datas.SimpleDataList
import air.stellio.player.Datas.local.VkTracksSearch
import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.Fragments.SearchResultFragment
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.vk.api.VkApi
import air.stellio.player.vk.api.filterProfiles
import air.stellio.player.vk.api.model.Profile
import air.stellio.player.vk.api.model.VkAudio
import air.stellio.player.vk.data.VkAccount
import air.stellio.player.vk.data.VkFragmentProvider
import air.stellio.player.vk.helpers.VkDB
import air.stellio.player.vk.plugin.VkAudios
import air.stellio.player.vk.plugin.VkState
import air.stellio.player.vk.plugin.isVkSupported

import android.view.View

import androidx.fragment.app.Fragment

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

import java.util.ArrayList
import java.util.concurrent.Callable

/**
 * Every cast of state here assumes it holds a VkState; any other state type makes those casts
 * throw ClassCastException.
 */
class VkSearchResultFragment : SearchResultFragment() {
    /**
     * Counts postStopRefresh calls since the last loadData; it is reset to 0 there and again when
     * refreshing ends.
     */
    private var onLoadSomeDataCall = 0
    /**
     * True from loadData until postStopRefresh has been called categoryLimit times; it also
     * decides whether the wait indicator may show.
     */
    var isRefreshing = false
    /**
     * Tracks that searchMyMusic fetched for the account when it is not reading filterCache; later
     * searches reuse them instead of making a new request.
     */
    private var lastAudios: VkAudios? = null
    /**
     * Reports a pending first load on every call, with no condition.
     */
    override fun isFirstLoadPending(): Boolean =
          true

    override fun createSource(): Observable<List<SearchCategory<*, *>>> {
        // static is true only on the first call, because searchPerformed is set right after; it is
        // then passed on to searchCategories.
        val static = !searchPerformed
        searchPerformed = true
        // A null filter or previous fragment key becomes an empty string, so the search helpers
        // never receive null for either.
        val filter = state.filter ?: ""
        val fragmentKey = state.previousFragmentInSearch ?: ""
        return searchCategories(
            filter,
            fragmentKey,
            state.previousFilter,
            static
        )
    }

    /**
     * Steps back to the previous VkState, if any, and builds a fragment for it. With a filter set,
     * items 19 and 20 give the friends and groups fragments and any other item gives a new search
     * result. Without a filter, the item id picks a host or list fragment, and an unknown id gives
     * null.
     */
    override fun getPlaceholderFragment(): Fragment? {
        val vkState = state as VkState
        if (vkState.hasPrevious) {
            // Restoring replaces this fragment's state; a null result returns null and leaves
            // state unchanged.
            val previousState = vkState.restorePrevious() ?: return null
            state = previousState
            var fragment: BaseFragment? = if (state.filter != null) {
                when (state.itemId) {
                    19 -> FriendsVkFragment()
                    20 -> GroupsVkFragment()
                    else -> VkSearchResultFragment()

                }
            } else {
                when (state.itemId) {
                    0, 1, 2, 3, 7, 8, 9, 10, 11, 12, 13, 14 -> MyMusicHostFragment()
                    6, 15, 16, 26 -> TracksVkFragment()
                    21, 22, 23 -> NewsHostFragment()
                    24 -> FriendsVkFragment()
                    25 -> GroupsVkFragment()
                    else -> null
                }
            }
            if (fragment != null)
                // The chosen fragment is given the restored state, not the state this fragment had
                // before.
                fragment = fragment!!.withState(state) as BaseFragment?
            return fragment
        } else {
            return super.getPlaceholderFragment()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Calls the activity with true once the view exists; postStopRefresh later posts false
        // when the last category has reported.
        updateMainActivity(true)
    }

    /**
     * Queries the global audio search and keeps at most three tracks. Tracks that match an earlier
     * category are removed first; if none remain, or VK is unsupported, the observable errors, and
     * callers turn that into an empty category. Example: 5 tracks left after removal show the
     * first 3 with show more, while 2 tracks show both without it.
     */
    fun searchGlobalAudios(
        searchQuery: String,
        previousFragmentInSearch: String,
        previousFilter: String?,
        listOfPastAudios: ArrayList<VkAudios>
    ): Observable<SearchCategory<*, *>> {
        return VkApi.searchGlobalAudio(searchQuery, "audio_getUserList")
            .map { list ->
                AppLogger.logDebug("search: ALL size of listOfPastAudios = ${listOfPastAudios.size}, item = ${state.itemId}")

                for (item in listOfPastAudios) {
                    // The cast requires the list from VkApi to be mutable at runtime, because
                    // removal happens in place.
                    removeAudiosFromList(list as MutableList<VkAudio>, item.items)
                    if (list.isEmpty()) throw Exception()
                }
                if (isVkSupported()) {
                    if (list.isEmpty())
                        throw NullPointerException()
                    var newState = (state as VkState).copyWith(item = 17, filter = searchQuery, previousFragmentInSearch = previousFragmentInSearch, queueModified = 2)
                    // The check is >= 3, so exactly three tracks also turn on show more.
                    val canShowMore = list.size >= 3
                    val audios = VkAudios(newState, if (canShowMore) list.subList(0, 3) else list)
                    // Only the up to three shown tracks are registered, so later categories may
                    // still list the rest of the global result.
                    listOfPastAudios.add(audios)
                    VkTracksSearch(ResourcesHelper.getString(R.string.tracks), audios, canShowMore, newState)
                } else throw NullPointerException()
            }
    }

    fun searchSavedAudios(
        searchQuery: String,
        previousFragmentInSearch: String,
        previousFilter: String?,
        listOfPastAudios: ArrayList<VkAudios>
    ): Observable<SearchCategory<*, *>> {
        return Observable.fromCallable(Callable {
            // In playlist mode (item 6 with an unmodified queue) every match is returned with no
            // title and no "show more". Otherwise at most 4 rows are read, and removeOverflowItem
            // decides whether "show more" appears.
            val isPlaylist = state.itemId == 6 && state.isQueueUnmodified
            val list = VkDB.instance
                .searchAudios(searchQuery, if (isPlaylist) Int.MAX_VALUE else 4)

            // Throwing on an empty result makes the caller substitute an empty category for it.
            if (list.isEmpty()) throw Exception()

            AppLogger.logDebug("search: SAVED size of listOfPastAudios = ${listOfPastAudios.size}, item = ${state.itemId}")
            for (item in listOfPastAudios) {
                removeAudiosFromList(list, item.items)
                if (list.isEmpty()) throw Exception()
            }
            // The short-circuit means removeOverflowItem runs only outside playlist mode, so a
            // playlist result is never trimmed.
            val canShowMore = !isPlaylist && removeOverflowItem(list)
            val newState = (state as VkState).copyWith(item = 6, filter = searchQuery, previousFragmentInSearch = previousFragmentInSearch)
            if (!isPlaylist)
                newState.queueModified = 2
            val vkAudios = VkAudios(newState, list)
            // The whole remaining list is registered, so track categories that run later drop
            // these tracks.
            listOfPastAudios.add(vkAudios)

            VkTracksSearch(
                if (isPlaylist) null else ResourcesHelper.getString(R.string.saved),
                vkAudios,
                canShowMore,
                newState
            )
        })
    }

    /**
     * Counts as a tablet layout when the base class says so or when there is a previous VkState to
     * return to.
     */
    override fun isTabletLayout(): Boolean
        {
            if (super.isTabletLayout()) return true
            val vkState = this.state as VkState
            return vkState.hasPrevious
        }

    /**
     * Groups come first, then users, each capped at three entries with show more at three or more.
     * An empty groups result throws and contributes nothing, while an empty users result is just
     * an empty list. The states use item 20 for groups and 19 for users, which the filtered branch
     * of getPlaceholderFragment maps back to those fragments.
     */
    fun searchGroupsAndUsers(searchQuery: String): Observable<List<SearchCategory<*, *>>> {
        return zipCategories(
            VkApi.searchGroups(searchQuery, cacheId = "audio_searchTracks").map { list ->
                if (list.isEmpty()) {
                    throw NullPointerException()
                } else {
                    var newState = (state as VkState).copyWith(item = 20, filter = searchQuery)
                    val canShowMore = list.size >= 3

                    VkFragmentProvider(
                        ResourcesHelper.getString(R.string.Groups),
                        SimpleDataList(
                            if (canShowMore)
                                list.subList(0, 3)
                            else
                                list
                        ), canShowMore, newState, state as VkState
                    )
                }

            },
            VkApi.searchUsers(searchQuery, cacheId = "vk_searchGroups").map { list ->
                val vkFragments = arrayListOf<SearchCategory<*, *>>()
                if (!list.isEmpty()) {
                    var newState = (state as VkState).copyWith(item = 19, filter = searchQuery)
                    val canShowMore = list.size >= 3

                    val vkFragment: SearchCategory<*, *> = VkFragmentProvider(
                        ResourcesHelper.getString(R.string.vk_search_users),
                        SimpleDataList(
                            if (canShowMore)
                                list.subList(0, 3)
                            else
                                list
                        ), canShowMore, newState, state as VkState
                    )
                    vkFragments.add(vkFragment)
                }
                vkFragments
            }
        )
    }

    /**
     * Resets the counter and starts refreshing before the base load, so postStopRefresh counts
     * only the categories of this load.
     */
    override fun loadData(static: Boolean) {
        onLoadSomeDataCall = 0
        isRefreshing = true
        super.loadData(static)
    }

    override fun isWaitIndicatorAllowed(): Boolean {
        return isRefreshing
    }

    /**
     * Ends refreshing on the call that finds the counter at categoryLimit - 1. With categoryLimit
     * 4, calls one to three raise the counter to 3, and the fourth call posts
     * updateMainActivity(false) and resets it. The update goes through pullToRefreshLayout.post
     * instead of running inline.
     */
    override fun postStopRefresh() {
        AppLogger.logDebug("mayDecrementRefreshing amountOfEmitions $categoryLimit, onLoadSomeDataCall = $onLoadSomeDataCall")
        if (onLoadSomeDataCall >= categoryLimit - 1) {
            pullToRefreshLayout.post { updateMainActivity(false) }
            onLoadSomeDataCall = 0
            isRefreshing = false
        } else {
            onLoadSomeDataCall++
        }
    }

    /**
     * When the base class does not handle back, the previous VkState is restored, but the returned
     * result stays false.
     */
    override fun onBackPressed(): Boolean {
        val result = super.onBackPressed()
        if (!result) {
            val previousState = (state as VkState).restorePrevious()
            if (previousState != null)
                state = previousState
        }
        return result
    }

    /**
     * Writes the cached filter track set to VkDB; does nothing when filterCache is null or is not
     * a VkAudios.
     */
    override fun cacheAudiosForFilter() {
        val filterAudios = filterCache as? VkAudios
        if (filterAudios == null)
            return
        VkDB.instance.replaceFilterAudios(filterAudios.items)
    }

    /**
     * Zips two category sources and emits the first's category followed by the second's list. A
     * failure on either side becomes an empty list, so one failed search does not hide the other's
     * results.
     */
    fun zipCategories(
        first: Observable<SearchCategory<*, *>>,
        second: Observable<List<SearchCategory<*, *>>>
    ): Observable<List<SearchCategory<*, *>>> {
        return Observable.zip(
            first.map { listOf(it) }.onErrorResumeNext { _: Throwable -> Observable.just(emptyList()) },
            second.onErrorResumeNext { _: Throwable -> Observable.just(emptyList()) },
            BiFunction<List<SearchCategory<*, *>>, List<SearchCategory<*, *>>, List<SearchCategory<*, *>>> { t1, t2 ->
                t1.plus(t2)
            }
        )
    }

    fun searchCategories(
        searchQuery: String,
        previousFragmentInSearch: String,
        previousFilter: String?,
        static: Boolean
    ): Observable<List<SearchCategory<*, *>>> {
        // Holds the latest result of the first three sources; the last source's result is never
        // stored, since no source after it reads the cache.
        val lists = arrayOfNulls<List<SearchCategory<*, *>>>(categoryLimit - 1)
        // Each emission is prefixed with the results of all categories before it
        fun transform(needIndex: Int, source: Observable<List<SearchCategory<*, *>>>) = source
            .map {
                var categories = it
                if (needIndex < categoryLimit - 1)
                    lists[needIndex] = it

                // Example: when the source at index 2 emits [C], the emission becomes lists[0] +
                // lists[1] + [C]; a slot that is still null is skipped.
                if (needIndex > 0) {
                    val beforeList = arrayListOf<SearchCategory<*, *>>()
                    for (index in 0 until needIndex)
                        lists[index]?.let { beforeList.addAll(it) }
                    beforeList.addAll(it)
                    categories = beforeList
                }

                categories
            }

        // concat subscribes to each source only after the previous one completes, which gives
        // transform the index order it relies on.
        return Observable.concat(getCategoryObservables(searchQuery, previousFragmentInSearch, previousFilter)
            .mapIndexed { index, observable -> transform(index, observable) })
    }

    /**
     * Builds the four sources in display order, and they share listOfResults so that each track
     * category can drop tracks already shown.
     */
    fun getCategoryObservables(
        searchQuery: String,
        previousFragmentInSearch: String,
        previousFilter: String?
    ): List<Observable<List<SearchCategory<*, *>>>> {
        val listOfResults = arrayListOf<VkAudios>()
        val profileOnly = state.itemId == 24 && state.title.isNullOrEmpty()
        val groupOnly = state.itemId == 25 && state.title.isNullOrEmpty()
        val accountAudiosOnly = state.itemId == 0
        val accountAudiosOnlyByItemId =
            (state as VkState).secondId == 0L && (state.itemId == 1 || state.itemId == 10 || state.itemId == 13)
        // && binds tighter than ||, so the item id checks and accountAudiosOnlyByItemId count only
        // while the queue is unmodified. Example: item 6 with an unmodified queue gives false, so
        // the first source is the saved tracks alone; with a modified queue it zips the filter
        // matches with the saved tracks.
        val isVkAudios =
            !(profileOnly || groupOnly || accountAudiosOnly || (state.itemId == 6 || state.itemId == 17 || state.itemId == 20 || state.itemId == 19 || accountAudiosOnlyByItemId) && !state.isQueueModified)
        return mutableListOf<Observable<List<SearchCategory<*, *>>>>().apply {
            val savedAudiosCategory =
                searchSavedAudios(searchQuery, previousFragmentInSearch, previousFilter, listOfResults)
            val globalAudiosObservable =
                if (isVkAudios)
                    zipCategories(
                        searchAllMyMusic(
                            searchQuery,
                            previousFragmentInSearch,
                            previousFilter,
                            listOfResults
                        ), savedAudiosCategory.map { listOf(it) })
                else
                    savedAudiosCategory.map { listOf(it) }.onErrorResumeNext { _: Throwable -> Observable.just(emptyList()) }

            val profilesCategory =
                searchProfiles(
                    searchQuery,
                    previousFragmentInSearch,
                    previousFilter,
                    profileOnly,
                    groupOnly
                )
                    .onErrorResumeNext { _: Throwable ->
                        Observable.just(emptyList<SearchCategory<*, *>>())
                    }
            val myMusicObservable = searchMyMusic(
                searchQuery,
                previousFragmentInSearch,
                previousFilter,
                accountAudiosOnly,
                listOfResults
            )
            val searchGlobalAudios = searchGlobalAudios(
                searchQuery,
                previousFragmentInSearch,
                previousFilter,
                listOfResults
            )
            // With accountAudiosOnly the account tracks already appear in the first source, so
            // this source holds only global tracks; otherwise it zips the account tracks with the
            // global tracks.
            val wrappedGlobalObservable =
                if (accountAudiosOnly)
                    searchGlobalAudios.map { listOf(it) }.onErrorResumeNext { _: Throwable -> Observable.just(emptyList()) }
                else
                    zipCategories(
                        myMusicObservable,
                        searchGlobalAudios.map { listOf(it) })
            add(

                if (accountAudiosOnly)
                    zipCategories(myMusicObservable, savedAudiosCategory.map { listOf(it) })
                else
                    globalAudiosObservable
            )
            add(wrappedGlobalObservable)
            add(searchGroupsAndUsers(searchQuery))
            // Profile categories go first for the profile-only and group-only cases, and otherwise
            // last, at index 3.
            add(if (profileOnly || groupOnly) 0 else size, profilesCategory)
        }
    }


    /**
     * Matches the query against the current filter track set: filterCache if it is set, else
     * VkDB.filterAudios, else the queue's audios when that table is empty. The loaded set is kept
     * in filterCache for the next search. The result has no title and no show more, and it is not
     * added to listOfPastAudios, so later categories do not skip its tracks.
     */
    fun searchAllMyMusic(
        searchQuery: String,
        previousFragmentInSearch: String,
        previousFilter: String?,
        listOfPastAudios: java.util.ArrayList<VkAudios>
    ): Observable<SearchCategory<*, *>> {
        return (filterCache?.let { Observable.just(it) }
            ?: Observable.fromCallable(Callable { VkDB.instance.filterAudios })
                .flatMap {
                    if (it.isEmpty())
                        state.audioListQueue.map { it.audios }
                    else
                        Observable.just(VkAudios(state as VkState, it))
                }
                .doOnNext { filterCache = it })
            .map { vkAudios ->
                val list =
                    vkAudios.filterAudiosWithArtist(searchQuery)
                        .items as MutableList<VkAudio>
                if (list.isEmpty()) throw Exception()

                AppLogger.logDebug("search: FILTER size of listOfPastAudios = ${listOfPastAudios.size}, item = ${state.itemId}")
                for (item in listOfPastAudios) {
                    removeAudiosFromList(list, item.items)
                    if (list.isEmpty()) throw Exception()
                }
                // The state is cloned rather than copied with a new item, so it keeps its own item
                // id and only gains the query and the previous search fields.
                val newState = (state.clone() as VkState).apply {
                    filter = searchQuery
                    this.previousFragmentInSearch = previousFragmentInSearch
                    this.previousFilter = previousFilter
                }
                VkTracksSearch(null, VkAudios(newState, list), false, newState)
            }
    }

    fun setLastAudios(vkAudios: VkAudios) {
        lastAudios = vkAudios
    }

    /**
     * getCategoryObservables passes accountAudiosOnly as isVkAudios. The source is filterCache
     * when the flag is true and lastAudios otherwise; if that is null, the account's tracks are
     * fetched from VkApi and stored in lastAudios. With the flag set, every match is kept
     * untitled; otherwise four are read and removeOverflowItem decides show more.
     */
    fun searchMyMusic(
        searchQuery: String,
        previousFragmentInSearch: String,
        previousFilter: String?,
        isVkAudios: Boolean,
        listOfPastAudios: ArrayList<VkAudios>
    ): Observable<SearchCategory<*, *>> {
        return ((if (isVkAudios) filterCache else lastAudios)?.let { Observable.just(it) }
            ?: VkApi.getTracksFromUser(VkAccount.getInstance().userId).map {
                VkAudios(state as VkState, it)
            }
                .doOnNext {
                    if (isVkAudios)
                        setLastAudios(it)
                    else
                        setLastAudios(it)
                })
            .map { vkAudios ->
                val list = vkAudios.filterAudiosWithArtist(searchQuery, if (isVkAudios) Int.MAX_VALUE else 4)
                    .items
                if (list.isEmpty()) throw Exception()
                val audiosList = list as MutableList<VkAudio>
                AppLogger.logDebug("search: MY_MUSIC size of listOfPastAudios = ${listOfPastAudios.size}")
                for (item in listOfPastAudios) {
                    removeAudiosFromList(audiosList, item.items)
                    if (audiosList.isEmpty()) throw Exception()
                }
                // The state keeps the current queueModified, which is then set to 2 for the
                // titled, limited variant.
                val newState = (state as VkState).copyWith(item = 18, filter = searchQuery, previousFragmentInSearch = previousFragmentInSearch, queueModified = state.queueModified)
                if (!isVkAudios)
                    newState.queueModified = 2
                val showMore = !isVkAudios && removeOverflowItem(audiosList)
                VkTracksSearch(
                    if (isVkAudios) null else ResourcesHelper.getString(R.string.My_music),
                    VkAudios(newState, audiosList).apply {
                        listOfPastAudios.add(this)
                    }, showMore, newState
                )
            }
    }

    /**
     * Removes in place every track of removeListVk whose title and artist match any track in list;
     * the work grows with the product of the two sizes.
     */
    fun removeAudiosFromList(
        removeListVk: MutableList<VkAudio>,
        list: List<VkAudio>
    ) {
        removeListVk.removeAll { itemInRemoveList ->
            list.any {
                // Tracks match on title plus artist, not identity. Any track sharing both with an
                // earlier result is removed, even if it is a different recording.
                it.title == itemInRemoveList.title && it.artist == itemInRemoveList.artist
            }
        }
    }

    /**
     * Loads group and friend profiles and filters them by the query. A set flag (haveGroups for
     * groups, getFriends for friends) keeps every match and puts that category first; otherwise
     * four matches are read and removeOverflowItem decides show more.
     */
    fun searchProfiles(
        searchQuery: String,
        previousFragmentInSearch: String,
        previousFilter: String?,
        getFriends: Boolean,
        haveGroups: Boolean
    ): Observable<List<SearchCategory<*, *>>> {
        val groups =
            (
                GroupsApi.loadProfiles(Int.MAX_VALUE, if (!haveGroups)
                    if (getFriends)
                        "user_getFriendsList"
                    else
                        "vk_searchUsers"
                else
                    null)).filterProfiles(searchQuery, if (haveGroups) Integer.MAX_VALUE else 4
            )
        val friends =
            FriendsApi.loadProfiles(Int.MAX_VALUE, if (getFriends) null else "user_getGroupsList").filterProfiles(
                searchQuery,
                if (getFriends) Integer.MAX_VALUE else 4
            )

        // Groups are added before friends, so with neither flag the order is groups then friends;
        // with getFriends set, the friends category is inserted at index 0, ahead of groups.
        return Observable.zip(groups, friends, BiFunction { list1: List<Profile>, list2: List<Profile> ->
            val categories = arrayListOf<SearchCategory<*, *>>()
            fun addProfiles(list: List<Profile>, type: Int, title: String, rotated: Boolean) {
                if (list.isNotEmpty()) {
                    val collapsed = !rotated && removeOverflowItem(list as MutableList<*>)
                    // This local state shadows the fragment's state, so the last argument uses
                    // this.state to pass the fragment's own VkState.
                    val state = (state as VkState).copyWith(item = type, filter = searchQuery)
                    categories.add(if (rotated) 0 else categories.size, VkFragmentProvider(
                        title,
                        SimpleDataList(list),
                        collapsed, state,
                        this.state as VkState
                    ))
                }
            }

            addProfiles(
                list1,
                3,
                ResourcesHelper.getString(R.string.vk_my_groups),
                haveGroups
            )
            addProfiles(
                list2,
                2,
                ResourcesHelper.getString(R.string.vk_my_friends),
                getFriends
            )
            categories
        })
    }

    /**
     * Number of category sources; the refresh counter and the prefix cache size are both derived
     * from it.
     */
    val categoryLimit: Int
        get() = 4
}
