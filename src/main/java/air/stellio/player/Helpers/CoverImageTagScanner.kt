/*
 * Reads embedded cover images from the tracks of a Source, stores them as cached covers and
 * records for each track whether one was saved. start queues a scan behind any running one and,
 * depending on a per-source preference flag, runs run() either on the caller's thread or on an io
 * thread. run() streams tracks through applyAudioCover and broadcasts image reloads along the way.
 * finish() then runs the actions queued through setIdleAction or setFinishAction. The volatile
 * running and ready flags are shared between the scan thread and callers: cancel sets ready, which
 * makes the per-track consumer dispose the stream.
 */
package air.stellio.player.Helpers

import air.stellio.player.App
import air.stellio.player.Datas.CoverImageData
import air.stellio.player.Datas.v.MessageBundleBuilder
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Utils.CoverUtils
import air.stellio.player.Utils.IdentifierBuilder
import air.stellio.player.Utils.io
import air.stellio.player.Utils.subscribeEmpty
import air.stellio.player.vk.api.model.VkAudio
import air.stellio.player.vk.data.VkAccount
import air.stellio.player.vk.helpers.VkDB

import android.content.ContentValues

import io.reactivex.Completable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

import java.io.File
import java.net.URI

class CoverImageTagScanner(val scanner: Source<*>) : Action {
    private var disposable: io.reactivex.disposables.Disposable? = null

    private var checkTracksBeforeScan = false
    private var finishAction: (() -> Unit)? = null

    /**
     * running is true from start until finish. ready is false only while a scan is active and not
     * cancelled, so cancel flips it back early.
     */
    @Volatile
    private var running = false

    @Volatile
    private var ready = true

    /**
     * Also true while the preference flag is set, so a scan that was cancelled or failed before
     * completing still counts as pending.
     */
    val isPending: Boolean
        get() = running || !ready || App.pref.getBoolean(scanner.prefKey, false)

    private fun finish() {
        running = false
        ready = true
        // Taken before it runs, so an action that it queues itself is kept for the next finish.
        finishAction.also { finishAction = null }?.invoke()
    }

    private fun sendReloadBroadcast() {
        EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.reload_image"))
    }

    override fun run() {
        try {
            if (checkTracksBeforeScan)
                clearMissingCovers()
            val tracks = scanner.getTracks(false)
            if (tracks.isNotEmpty()) {
                // Counts down to the next reload broadcast. After 45 tracks, two broadcasts have
                // been sent and doFinally sends the closing one.
                var reloadCount = 20
                disposable = io.reactivex.Observable.fromIterable(tracks)
                        .subscribeOn(Schedulers.io())
                        .doFinally(Action {
                            // A cancelled scan, where ready is already true, sends no closing
                            // broadcast. finish runs on completion, error or disposal alike.
                            if (reloadCount != 0 && !ready) sendReloadBroadcast()
                            finish()
                        })
                        .doOnComplete(Action {
                            // The flag is cleared only on normal completion, so a disposed stream
                            // leaves it set for a later resume.
                            App.pref.edit().putBoolean(scanner.prefKey, false).apply()
                        })
                        .subscribe(Consumer<AbsAudio> { audio ->
                            if (!ready) {
                                applyAudioCover(audio)

                                // Reload the shown covers after every 20 processed tracks
                                if (--reloadCount == 0) {
                                    reloadCount = 20
                                    sendReloadBroadcast()
                                }
                            } else {
                                // Once cancel has set ready, the next item disposes the stream
                                // instead of being processed.
                                disposable?.dispose()
                            }
                        })
            } else {
                // With no tracks to read, the scan finishes at once and the pending flag is
                // cleared.
                finish()
                App.pref.edit().putBoolean(scanner.prefKey, false).apply()
            }
        } catch (e: Exception) {
            running = false
            AppLogger.logException("Error during read cover from tag of track", e)
        }
    }

    private fun clearMissingCovers() {
        val tracks = scanner.getTracks(true)
        for (audio in tracks) {
            val path = audio.fileName ?: continue
            val cachedImagePath = CoverUtils.getCoverPath(audio.artist, audio.title, audio.album, null, 0, false)
            // A null cached path, or a non-empty one whose file no longer exists, resets the
            // track's is_read_cover value to null.
            if (cachedImagePath == null || cachedImagePath.isNotEmpty() && !File(URI.create(cachedImagePath)).exists())
                clearReadFlag(path)
        }
    }

    fun cancel() {
        // Does nothing unless a scan is active and not yet cancelled; the stream then stops at its
        // next item or through dispose.
        if (running && !ready) {
            ready = true
            disposable?.let { if (!it.isDisposed) it.dispose() }
        }
    }

    fun setFinishAction(action: () -> Unit) {
        // An action queued earlier runs first, then this one. This variant also cancels the running
        // scan.
        if (running) {
            queueFinishAction(action)
            cancel()
        } else action()
    }

    fun setIdleAction(action: () -> Unit) {
        if (running) {
            queueFinishAction(action)
        } else action()
    }

    private fun queueFinishAction(action: () -> Unit) {
        val queued = finishAction
        // Chains onto any queued action, so actions queued during one scan run in call order when
        // it finishes.
        finishAction = if (queued == null) action else { { queued(); action() } }
    }

    fun clearReadFlag(trackPath: String) {
        scanner.setReadFlag(trackPath, null)
    }

    fun start(startNewScan: Boolean, fullScan: Boolean, checkTracksBeforeScan: Boolean, startOnMainThread: Boolean) {
        if (!scanner.isAvailable) return

        // Going through setFinishAction cancels a running scan and starts this one after it
        // finishes; when no scan is running, the block runs at once.
        setFinishAction {
            if (fullScan) scanner.resetReadFlags()
            // Without startNewScan, an existing flag decides: true resumes an unfinished scan, and
            // false starts nothing. startNewScan, or no stored flag, sets the flag true and starts
            // a scan.
            val readyToStart = if (!startNewScan && App.pref.contains(scanner.prefKey)) {
                false
            } else {
                App.pref.edit().putBoolean(scanner.prefKey, true).apply()
                true
            }

            if (readyToStart || App.pref.getBoolean(scanner.prefKey, true)) {
                // Set before run() so that isPending, cancel and the queue helpers see the scan as
                // active even before the io thread picks it up.
                running = true
                ready = false

                this.checkTracksBeforeScan = checkTracksBeforeScan

                // The main-thread path runs synchronously in the caller. Otherwise run() executes
                // through io.
                if (startOnMainThread) run()
                else Completable.fromAction(this)
                        .io()
                        .subscribeEmpty()
            }
        }
    }

    private fun applyAudioCover(audio: AbsAudio) {
        var imagePathData: ImagePathData? = null
        var audioPath: String? = null
        try {
            // A track without a file name returns before any flag is written, so its flag is left
            // unchanged.
            audioPath = audio.fileName ?: return

            val coverImageData = CoverImageData.fromAudioPath(audioPath)
            // Without a hash nothing is saved, and the track is flagged 0 below.
            if (coverImageData.hashString != null) {
                val coverTitleIdentifier = IdentifierBuilder.buildIdentifier(audio, "title_")!!
                var coverAlbumIdentifier = coverTitleIdentifier
                var useAlbumCover = false
                // If no album identifier can be built, the cover stays under the title identifier.
                // An album whose stored image has a different hash also leaves it there.
                run albumCoverByAlbumChecker@{
                    val albumCoverIdentifier = IdentifierBuilder.buildIdentifier(audio, "album_")
                            ?: return@albumCoverByAlbumChecker

                    val identifyImage = component.findImagePath(albumCoverIdentifier)
                    val albumImageHash = identifyImage?.imageHash
                    // An album without a cover takes this one; a matching hash means the album already has it
                    if (albumImageHash == null || albumImageHash == coverImageData.hashString) {
                        coverAlbumIdentifier = albumCoverIdentifier
                        useAlbumCover = albumImageHash != null
                    }
                }

                if (component.isImageCached(coverTitleIdentifier))
                    CoverUtils.updateCoverCache(coverTitleIdentifier, force = true)

                // When the album already holds an image with the same hash, nothing is saved or
                // inserted and imagePathData stays null.
                if (!useAlbumCover) {
                    if (component.isImageCached(coverAlbumIdentifier))
                        CoverUtils.updateCoverCache(coverAlbumIdentifier, true, false, force = true)

                    // The returned cached, preview and playlist paths go into the cover record
                    // inserted below.
                    imagePathData = CoverUtils.saveImageData(
                            CoverUtils.tagFolder, coverImageData.imageData!!,
                            coverImageData.hashString,
                            CoverUtils.getScreenCoverSize()
                    )

                    component
                            .insertCover(coverAlbumIdentifier, imagePathData?.imageCachedPath ?: "", "",
                                    false,
                                    coverImageData.hashString, imagePathData?.imageCachedPreviewPath,
                                    imagePathData?.imageCachedPlaylistPath)
                }
            }
            // The flag is 1 only when a non-empty cached image path was saved. No hash, a matching
            // album cover or a null save result all give 0.
            val isNullImagePath = !(imagePathData?.imageCachedPath?.any() ?: false)
            scanner.setReadFlag(audioPath, if (isNullImagePath) 0 else 1)
        } catch (e: Exception) {
            AppLogger.logException("Error during read cover from tag, audioPath = $audioPath", e)
        }
    }

    /**
     * Abstracts the track store a scanner reads. getTracks(true) feeds clearMissingCovers and
     * getTracks(false) feeds run(). setReadFlag stores 0, 1 or null by file path, and prefKey
     * names the pending flag in App.pref.
     */
    interface Source<out T : AbsAudio> {
        fun setReadFlag(trackPath: String, value: Int?)

        fun resetReadFlags()

        fun getTracks(skipReadCheck: Boolean): List<T>

        val prefKey: String

        val isAvailable: Boolean
    }

    class LocalSource : Source<LocalAudio> {
        override fun getTracks(skipReadCheck: Boolean): ArrayList<LocalAudio> =
                if (skipReadCheck) PlaylistDB.loadAllTracks() else playlistDB.tracksWithoutCover

        override fun setReadFlag(trackPath: String, value: Int?) {
            val contentValues = ContentValues()
            // Rows are matched on the _data path column of alltracks; a null value clears the
            // stored flag.
            contentValues.put("is_read_cover", value)
            playlistDB.db.update("alltracks", contentValues, "_data = ?", arrayOf(trackPath))
        }

        override fun resetReadFlags() {
            playlistDB.clearCoverFlags()
        }

        override val prefKey: String
            get() = "cover_local_tag_need_read"

        override val isAvailable: Boolean
            get() = true
    }

    class VkSource : Source<VkAudio> {
        override fun setReadFlag(trackPath: String, value: Int?) {
            val contentValues = ContentValues()
            contentValues.put("is_read_cover", value)
            VkDB.instance.db.update("cached_vk_2", contentValues, "_data = ?", arrayOf(trackPath))
        }

        override fun resetReadFlags() {
            VkDB.instance.resetReadCover()
        }

        override fun getTracks(skipReadCheck: Boolean) =
                if (skipReadCheck) VkDB.instance.currentAudios else VkDB.instance.notReadCoverAudios

        override val prefKey: String
            get() = "cover_vk_tag_need_read"

        /**
         * VK tracks are scanned only while the account holds an access token; otherwise start
         * returns immediately.
         */
        override val isAvailable: Boolean
            get() = VkAccount.getInstance().hasAccessToken
    }

    companion object
}
