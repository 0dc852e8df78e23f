/*
 * Queues cover-image writes into the tags of audio files and runs them in the background through
 * the native bridge. The constructor builds pendingCovers from the source's tracks. It maps each
 * track path to a cover file path, or to null for an empty byte array. Tracks whose cover or audio
 * file is missing are instead marked in the source. writeAllCovers walks the map on an io
 * scheduler, reports each result through setCoverWritten and drops successful paths. While a write
 * runs, runWhenIdle and setPendingAction chain actions into pendingAction, and finish runs them
 * once the write ends.
 */
package air.stellio.player.Helpers

import air.stellio.player.overrideFlag
import air.stellio.player.Datas.NeoFile
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.MainActivity
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.CoverUtils
import air.stellio.player.Utils.FileUtils
import air.stellio.player.Utils.io
import air.stellio.player.Utils.subscribeEmpty
import air.stellio.player.vk.api.model.VkAudio
import air.stellio.player.vk.helpers.VkDB
import android.content.ContentValues
import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import java.io.File
import java.net.URI

class CoverImageTagWriter(val source: CoverSource2<*>) {

    /**
     * Keyed by track path, in insertion order. A null value means an empty byte array is written
     * as the cover.
     */
    private val pendingCovers = linkedMapOf<String, String?>()

    @Volatile
    private var writing = false
    /**
     * Also acts as the stop signal: the write loop checks it before each track.
     */
    @Volatile
    private var finished = false
    private var disposable: Disposable? = null
    /**
     * Actions queued while a write runs. finish takes and clears them under the lock.
     */
    private var pendingAction: (() -> Unit)? = null

    init {
        source.tracks.forEach {
            val trackPath = it.fileName ?: return@forEach
            val coverPath = CoverUtils.getCoverPath(
                    it.artist,
                    it.title,
                    it.album,
                    null,
                    0, false)

            // A null or empty cover path still queues the track, with a null cover.
            if (coverPath.isNullOrEmpty()) {
                pendingCovers[trackPath] = null
            } else {
                // File(URI) accepts only absolute hierarchical file URIs, so coverPath must have
                // that form here.
                val uriCover = URI.create(coverPath)
                if (File(uriCover).exists() && File(trackPath).exists()) {
                    pendingCovers[trackPath] = uriCover.path
                } else {
                    // Such tracks get null in the source and are not queued.
                    source.setCoverWritten(trackPath, null)
                }
            }
        }

        // Leaves isBusy false after construction, since no write has started.
        finished = true
    }

    private fun finish() {
        // Reset and take the action under the same lock runWhenIdle uses, so a concurrently queued
        // action is either picked up here or run directly by its caller.
        val action = synchronized(this) {
            writing = false
            finished = true
            pendingAction.also { pendingAction = null }
        }

        // Runs outside the monitor, so a new write started by the action does not hold the lock.
        action?.invoke()
    }

    /**
     * Has an effect only during a write. Setting finished makes the loop break before its next
     * track.
     */
    fun cancel() {
        if (!writing) return

        if (!finished) {
            finished = true
            disposable?.takeIf { !it.isDisposed }?.dispose()
        }
    }

    /**
     * Failed writes stay in pendingCovers, so this retries them along with anything newly queued.
     */
    fun tryWriteAllCoverIfNeed() {
        if (pendingCovers.keys.isNotEmpty()) {
            runWhenIdle {
                writeAllCovers()
            }
        }
    }

    /**
     * A cancelled write stays busy until its doFinally calls finish.
     */
    fun isBusy(): Boolean = writing || !finished

    fun writeAllCovers() {
        if (pendingCovers.keys.isEmpty()) return

        writing = true
        finished = false

        val writtenPaths = arrayListOf<String>()
        val writeTagCompletable = Completable.fromAction {
            // The loop iterates a snapshot of the keys rather than the live map.
            val pendingPaths = ArrayList(pendingCovers.keys)
            for (trackPath in pendingPaths) {
                // Stop when cancelled or when writing is no longer possible
                if (finished || !overrideFlag && !MainActivity.nativeBridge.isAvailable()) {
                    break
                }

                val success = writeCoverToTag(trackPath)
                // The source stores 0 for a success and 1 for a failure.
                source.setCoverWritten(trackPath, if (success) 0 else 1)
                if (success) {
                    writtenPaths.add(trackPath)
                }
            }
        }

        writeTagCompletable
                .io()
                .doFinally {
                    writtenPaths.forEach {
                        pendingCovers.remove(it)
                    }
                    finish()
                }
                .subscribeEmpty()
    }

    /**
     * A running write is cancelled and the action runs from finish. Otherwise the action runs at
     * once on the caller's thread.
     */
    fun runWhenIdle(action: () -> Unit) {
        synchronized(this) {
            if (writing) {
                queuePendingAction(action)
                cancel()
                return
            }
        }
        action.invoke()
    }

    // An action queued earlier runs first, then this one.
    private fun queuePendingAction(action: () -> Unit) {
        val queued = pendingAction
        // Queuing A then B yields a single action that runs A, then B.
        pendingAction = if (queued == null) action else { { queued(); action() } }
    }

    /**
     * Like runWhenIdle, but it lets the running write continue.
     */
    fun setPendingAction(action: () -> Unit) {
        synchronized(this) {
            if (writing) {
                queuePendingAction(action)
                return
            }
        }
        action.invoke()
    }

    /**
     * Every listed track gets the same imagePath, and null queues an empty cover.
     */
    fun writeCoverToTracks(trackPathList: List<String>, imagePath: String?) {
        runWhenIdle {
            trackPathList.forEach {
                pendingCovers[it] = imagePath
            }
            writeAllCovers()
        }
    }

    fun writeCoverToTrack(trackPath: String, imagePath: String?) {
        runWhenIdle {
            pendingCovers[trackPath] = imagePath

            if (source.needsCoverWrite(trackPath)) {
                writeAllCovers()
            } else {
                // A playing or restricted track is marked 1 but stays in pendingCovers for a later
                // attempt.
                source.setCoverWritten(trackPath, 1)
            }
        }
    }

    /**
     * Returns true only when needsCoverWrite holds and no exception is thrown. A skipped or failed
     * track returns false.
     */
    private fun writeCoverToTag(trackPath: String): Boolean {
        try {
            if (source.needsCoverWrite(trackPath)) {
                if (NeoFile.findStorageRoot(trackPath) != null) {
                    // Copy the file from the SD card to the cache directory
                    val trackFile = NeoFile.newInstance(File(trackPath))
                    val cacheFile = NeoFile.createCacheFile(FileUtils.getFileName(trackPath))
                    // success comes from copying the cache file back. The finally block deletes
                    // the cache copy even when an exception is thrown.
                    val success = try {
                        if (!NeoFile.copyFileTo(trackFile, cacheFile)) {
                            throw IllegalStateException("Failed to copy file from Sdcard")
                        }

                        // Write the cover to the cached file
                        val cachedPath = cacheFile.absolutePath
                        val coverPath = pendingCovers[trackPath]
                        if (coverPath == null) {
                            MainActivity.nativeBridge.writeCover(cachedPath, ByteArray(0))
                        } else {
                            val coverFile = File(coverPath)
                            if (coverFile.exists()) {
                                MainActivity.nativeBridge.writeCover(cachedPath, coverFile.readBytes())
                            }
                        }

                        // Copy the cached file back to the SD card
                        NeoFile.copyFile(cacheFile, trackFile)
                    } finally {
                        cacheFile.delete()
                    }

                    if (!success) {
                        throw IllegalStateException("Failed to copy file to Sdcard")
                    }
                } else {
                    // Write the cover to the file
                    val coverPath = pendingCovers[trackPath]
                    if (coverPath == null) {
                        MainActivity.nativeBridge.writeCover(trackPath, ByteArray(0))
                    } else {
                        val coverFile = File(coverPath)
                        if (coverFile.exists()) {
                            MainActivity.nativeBridge.writeCover(trackPath, coverFile.readBytes())
                        }
                    }
                }
                return true
            }
        } catch (e: Exception) {
            // Errors are logged and reported as false, so the entry remains pending.
            AppLogger.logException("Error during writing cover to tag of track, trackPath = $trackPath", e)
        }
        return false
    }

    interface CoverSource2<T : AbsAudio> {
        val tracks: ArrayList<T>
        fun setCoverWritten(trackPath: String, value: Int?)

        /**
         * Skips the track that is currently playing and any path NeoFile marks as restricted.
         */
        fun needsCoverWrite(trackPath: String): Boolean {
            val trackIsPlaying = PlayingService.currentAudio?.fileName == trackPath && PlayingService.isPlaying
            val trackIsURI = NeoFile.isRestrictedPath(trackPath)
            return !trackIsPlaying && !trackIsURI
        }
    }

    class LocalSource : CoverSource2<LocalAudio> {
        override val tracks: ArrayList<LocalAudio>
            get() = playlistDB.tracksWithWriteCover

        override fun setCoverWritten(trackPath: String, value: Int?) {
            // A null value is stored as SQL NULL in is_write_cover.
            val cv = ContentValues().apply { put("is_write_cover", value) }
            val selection = "_data = ?"
            val args = arrayOf(trackPath)

            // Rows are matched by the _data column against the track path.
            playlistDB.db.update("alltracks", cv, selection, args)
        }
    }

    class VkSource : CoverSource2<VkAudio> {
        override val tracks: ArrayList<VkAudio>
            get() = VkDB.instance.writeCoverAudios

        override fun setCoverWritten(trackPath: String, value: Int?) {
            val cv = ContentValues().apply { put("is_write_cover", value) }
            val selection = "_data = ?"
            val args = arrayOf(trackPath)
            // Same update as LocalSource, applied to the cached_vk_2 table.
            VkDB.instance.db.update("cached_vk_2", cv, selection, args)
        }
    }
}
