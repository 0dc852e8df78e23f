package air.stellio.player.vk.api

import air.stellio.player.vk.api.model.Profile
import air.stellio.player.vk.api.model.VkAudio
import io.reactivex.Observable
import io.reactivex.functions.Function

/**
 * Chains the observables so each is subscribed only after the previous one emits. The result is
 * true only if every value was true. An empty list fails at the `!!`.
 */
fun List<Observable<Boolean>>.mergeBooleanObservable(): Observable<Boolean> {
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
    // The capacity is capped at count, so a large default count does not allocate a huge list.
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
                // Stops as soon as count matches are kept. A count of 0 still keeps the first
                // match.
                if (filteredList.size >= count) break
            }
        }
        return@map filteredList
    }
}

fun Observable<List<VkAudio>>.filterAudios(query: String, count: Int): Observable<List<VkAudio>> {
    return filterObservableList(
        { it.album.contains(query, true) || it.title3?.contains(query, true) == true },
        count
    )
}
