/*
 * Looks up a cover URL online for one track, caches the image and records the result in the cover
 * table under the track's first identifier. call adds that identifier to a set shared by all tasks
 * for as long as the fetch runs, and canFetch reads the same set to refuse duplicate identifiers
 * and cap parallel fetches. When no usable URL is found, a no-cover entry is stored and
 * IOException is thrown.
 */
package air.stellio.player.Tasks

import air.stellio.player.App
import air.stellio.player.Apis.StellioCoverRepository
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Helpers.Constants
import air.stellio.player.Helpers.ImagePathData
import air.stellio.player.Helpers.component
import air.stellio.player.Utils.CoverUtils
import air.stellio.player.Utils.IdentifierBuilder
import android.text.TextUtils
import java.io.IOException
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.Callable

class CoverFetchTask(private val audio: AbsAudio) : Callable<ImagePathData?> {

    companion object {
        /**
         * Shared by every task and by canFetch; the synchronized wrapper guards each single add,
         * remove and contains call.
         */
        private val activeUrls = Collections.synchronizedSet(HashSet<String>())
        private var maxConcurrent = 3

        /**
         * Returns false when tagging is disabled, three fetches are already running, the track has
         * no identifier, or the same identifier is already being fetched. Tagging counts as disabled
         * while embedded covers are still being read or written.
         */
        fun canFetch(absAudio: AbsAudio): Boolean {
            if (App.coverImageTagManager.hasPendingCovers) return false
            val urls = IdentifierBuilder.buildIdentifiers(absAudio, true)
            // A track with no identifiers yields no URL and is refused.
            val url = urls.firstOrNull() ?: ""
            return activeUrls.size < maxConcurrent &&
                    !TextUtils.isEmpty(url) &&
                    !activeUrls.contains(url)
        }
    }

    /**
     * Unlike canFetch, this uses first(), so building a task for a track with no identifiers
     * throws NoSuchElementException.
     */
    private val cacheKey = IdentifierBuilder.buildIdentifiers(audio, true).first()

    override fun call(): ImagePathData? {
        activeUrls.add(cacheKey)
        return try {
            fetchCover()
        } finally {
            // finally frees the slot even when fetchCover throws, so a failed lookup does not
            // block later attempts for the same identifier.
            activeUrls.remove(cacheKey)
        }
    }

    private fun fetchCover(): ImagePathData? {
        // blockingFirst waits on the calling thread for the repository's first result.
        val url = StellioCoverRepository.searchCoverUrl(audio).blockingFirst()
        // A result counts as a URL only if it has at least two characters and a dot; anything else
        // is stored as not found.
        if (url.length >= 2 && url.contains(".")) {
            val imageData = CoverUtils.createCachedImageFromUrl(url)
            component.insertCover(
                cacheKey,
                imageData?.imageCachedPath ?: "",
                url,
                false,
                imageData?.imageHash,
                imageData?.imageCachedPreviewPath,
                imageData?.imageCachedPlaylistPath
            )
            // The image goes into the file's tags only when it was cached and the track is local
            // or already cached; the last argument is true when the track has an album.
            imageData?.imageCachedPath.takeUnless { it.isNullOrEmpty() }?.let {
                if (audio is LocalAudio || audio.isInCache(false)) {
                    CoverUtils.saveCoverToTag(it, audio, !audio.album.isNullOrEmpty())
                }
            }
            return imageData
        } else {
            // Remember that no cover was found; the hash keeps its default value
            component.insertCover(
                cacheKey, Constants.noCoverValue(), Constants.noCoverValue(), false,
                imageCachedPreviewPath = Constants.noCoverValue(),
                imageCachedPlaylistPath = Constants.noCoverValue()
            )
            throw IOException("can't find cover for this track $cacheKey")
        }
    }
}
