package air.stellio.player.Utils

import air.stellio.player.App
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Helpers.ImagePathData
import air.stellio.player.Helpers.component
import air.stellio.player.MainActivity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.facebook.imagepipeline.request.Postprocessor
import java.io.File
import java.io.FileOutputStream
import java.net.URL

/**
 * Album art: where the cover of a track or album is found (the covers saved in others.db under the
 * track's "title_" and "album_" identifiers, then the picture beside the file, then the media
 * store), how found images are cached (a full copy plus a list preview and a playlist preview,
 * named by the image hash) and how covers are shown.
 */
object CoverUtils {

    /**
     * Covers downloaded or picked in the cover dialog.
     */
    val coverFolder: File
        get() = File(App.instance.filesDir, "covers").apply { mkdirs() }

    /**
     * Covers read from the files' tags.
     */
    val tagFolder: File
        get() = File(App.instance.filesDir, "covers_tag").apply { mkdirs() }

    private val previewFolder: File
        get() = File(App.instance.cacheDir, "covers_preview").apply { mkdirs() }

    private val FOLDER_IMAGE_NAMES = arrayOf("cover", "folder", "front", "album", "albumart")

    fun toFileUri(path: String?): String? =
            if (path.isNullOrEmpty()) null else if (path.contains("://")) path else Uri.fromFile(File(path)).toString()

    private fun pathOf(uri: String): String = Uri.parse(uri).path ?: uri

    /**
     * The longer side of the screen: a full cover is never kept larger than that.
     */
    fun getScreenCoverSize(): Int = App.instance.resources.displayMetrics.let { Math.max(it.widthPixels, it.heightPixels) }

    private fun dp(value: Int) = (value * App.instance.resources.displayMetrics.density).toInt()

    fun setCoverImage(url: String?, view: SimpleDraweeView, size: Int, postprocessor: Postprocessor?,
                      listener: ControllerListener<ImageInfo>? = null,
                      resize: ResizeOptions? = if (size > 0) ResizeOptions.forSquareSize(size) else null) {
        if (url.isNullOrEmpty() || url.isPlaceholder()) {
            view.controller = null
            return
        }
        val builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(toFileUri(url)))
        if (resize != null) builder.resizeOptions = resize
        if (postprocessor != null) builder.postprocessor = postprocessor
        view.controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(builder.build())
                .setOldController(view.controller)
                .setControllerListener(listener)
                .build()
    }

    /** The store's images: a remote or local url decoded at the given size. */
    fun displayImage(url: String?, view: SimpleDraweeView, resize: ResizeOptions) =
            setCoverImage(url, view, 0, null, null, resize)

    fun scaleBitmap(src: Bitmap, size: Int): Bitmap {
        val scale = size.toFloat() / Math.max(src.width, src.height)
        if (scale >= 1f) return src
        return Bitmap.createScaledBitmap(src, Math.max(1, (src.width * scale).toInt()), Math.max(1, (src.height * scale).toInt()), true)
    }

    /**
     * The cover for a track (albumCover is its title) or an album. currentPath is the track file
     * (its folder may hold a picture) or a loader of the cover url for tracks that have one online.
     * listSize picks the fallbacks: 0 all of them, 1 the media store before the folder, 2 only
     * covers already saved. Returns a file uri, or null when none is found.
     */
    fun getCoverPath(albumCover: String?, album: String?, artist: String?, currentPath: Any?,
                     listSize: Int, preview: Boolean = true): String? =
            getCoverPathForIdentifiers(IdentifierBuilder.buildIdentifiers(albumCover, album, artist, true),
                    currentPath, listSize, preview, album)

    fun getCoverPathForIdentifiers(identifiers: List<String>, currentPath: Any?, listSize: Int,
                                   preview: Boolean = true, album: String? = null): String? {
        for (identifier in identifiers) {
            val data = component.findImagePath(identifier) ?: continue
            val path = (if (preview) data.imageCachedPreviewPath else null)?.takeUnless { it.isPlaceholder() }
                    ?: data.imageCachedPath
            // A stored "no cover" ends the search: the track was already looked up.
            if (path.isPlaceholder()) return null
            if (File(path).exists()) return toFileUri(path)
        }
        if (listSize == 2) return null
        @Suppress("UNCHECKED_CAST")
        (currentPath as? () -> String)?.let { loader ->
            return loader().ifEmpty { null }
        }
        val trackPath = currentPath as? String
        return if (listSize == 1) {
            getMediaStoreCover(album) ?: trackPath?.let { getFolderImage(it) }
        } else {
            trackPath?.let { getFolderImage(it) } ?: getMediaStoreCover(album)
        }
    }

    /**
     * A loader that finds the picture kept beside a local file.
     */
    fun getLocalCover(path: String): () -> String = { getFolderImage(path) ?: "" }

    private fun getFolderImage(trackPath: String): String? {
        val folder = File(trackPath).parentFile ?: return null
        val images = folder.listFiles { f -> f.isFile && FileUtils.isImageFile(f.name) } ?: return null
        val image = images.firstOrNull { f -> FOLDER_IMAGE_NAMES.any { f.name.substringBeforeLast('.').equals(it, true) } }
                ?: images.firstOrNull()
        return image?.let { toFileUri(it.path) }
    }

    private fun getMediaStoreCover(album: String?): String? {
        if (album.isNullOrEmpty()) return null
        return try {
            @Suppress("DEPRECATION")
            App.instance.contentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Audio.Albums.ALBUM_ART), MediaStore.Audio.Albums.ALBUM + " = ?",
                    arrayOf(album), null)?.use {
                if (it.moveToFirst()) it.getString(0)?.takeIf { path -> File(path).exists() }?.let { path -> toFileUri(path) } else null
            }
        } catch (e: Exception) {
            e.printDebug()
            null
        }
    }

    fun getTitleCoverPath(audio: AbsAudio): String? =
            IdentifierBuilder.buildIdentifier(audio, "title_")?.let { component.findImagePath(it)?.imageCachedPath }
                    ?.takeUnless { it.isPlaceholder() }

    fun getAlbumCoverPath(audio: AbsAudio): String? =
            IdentifierBuilder.buildIdentifier(audio, "album_")?.let { component.findImagePath(it)?.imageCachedPath }
                    ?.takeUnless { it.isPlaceholder() }

    /**
     * Calls action with the identifier each audio's cover is saved under: the album's when
     * wholeAlbum is set (once per album, artists kept apart when groupByArtist is set), else the
     * track's. refreshOnly is true for identifiers whose cache is only refreshed, not saved again: the
     * track-level ones of an album that gets a cover.
     */
    fun workWithAudioIdentifiers(audios: List<AbsAudio>, wholeAlbum: Boolean, groupByArtist: Boolean,
                                 action: (identifier: String, audio: AbsAudio, refreshOnly: Boolean) -> Unit) {
        val useAlbum = wholeAlbum || audios.size > 1
        val doneAlbums = HashSet<String>()
        for (audio in audios) {
            val titleId = IdentifierBuilder.buildIdentifier(audio, "title_")
            // Without groupByArtist, an album's tracks share the identifier of its first track
            val albumId = IdentifierBuilder.buildIdentifier(if (groupByArtist) audio else audios.first { it.album == audio.album }, "album_")
            if (useAlbum && albumId != null) {
                if (doneAlbums.add(albumId)) action(albumId, audio, false)
                if (titleId != null) action(titleId, audio, true)
            } else if (titleId != null) {
                action(titleId, audio, false)
            }
        }
    }

    /**
     * Drops the shown copies of the identifier's cover from Fresco's caches, and forgets the
     * cover when it is removed (no new imagePath) or force is set, so it is looked up again.
     */
    fun updateCoverCache(identifier: String, evictMemory: Boolean = true, evictDisk: Boolean = true,
                         imagePath: String? = null, refreshOnly: Boolean = false, force: Boolean = false) {
        component.findImagePath(identifier)?.let { data ->
            val pipeline = Fresco.getImagePipeline()
            listOf(data.imageCachedPath, data.imageCachedPreviewPath, data.imageCachedPlaylistPath)
                    .filter { !it.isPlaceholder() }
                    .forEach {
                        val uri = Uri.parse(toFileUri(it))
                        if (evictMemory) pipeline.evictFromMemoryCache(uri)
                        if (evictDisk) pipeline.evictFromDiskCache(uri)
                    }
        }
        if (!refreshOnly && (imagePath == null || force)) component.deleteCover(identifier)
    }

    /**
     * Writes the cover into the files' tags, or removes it when imagePath is null. Local files
     * go to the local tag writer (0), cached online tracks to the plugin's (1).
     */
    fun saveCoverToAudios(audios: List<AbsAudio>, imagePath: String?) {
        audios.groupBy { if (it is LocalAudio) 0 else 1 }.forEach { (writer, list) ->
            val paths = list.filter { it is LocalAudio || it.isInCache(false) }.mapNotNull { it.fileName }
            if (paths.isNotEmpty()) App.coverImageTagManager.tryWriteCoverList(writer, paths, imagePath)
        }
    }

    /**
     * Writes a cover found online into the track's tag, when the settings ask for it ("save found
     * covers", for tracks with an artist only when withArtist is set).
     */
    fun saveCoverToTag(imagePath: String, audio: AbsAudio, withArtist: Boolean) {
        if (!App.pref.getBoolean("save_covers_to_tags", false) || !withArtist) return
        saveCoverToAudios(listOf(audio), imagePath)
    }

    fun createCachedImageFromUrl(url: String): ImagePathData? = try {
        val data = URL(url).openStream().use { it.readBytes() }
        saveImageData(coverFolder, data, MainActivity.nativeBridge.calculateHash(data), getScreenCoverSize())
    } catch (e: Exception) {
        e.printDebug()
        null
    }

    /**
     * Saves the image scaled down to size as folder/<hash>.jpg, with its two previews.
     */
    fun saveImageData(folder: File, data: ByteArray, hash: String?, size: Int): ImagePathData? {
        val name = hash ?: MainActivity.nativeBridge.calculateHash(data)
        val bitmap = decode(data, size) ?: return null
        val file = File(folder, "$name.jpg")
        if (!writeJpeg(scaleBitmap(bitmap, size), file)) return null
        return ImagePathData(file.path, createCachedPreviewImage(name, file.path, true), name, false,
                createCachedPlaylistPreview(name, file.path, true))
    }

    fun createCachedPreviewImage(hash: String, imagePath: String, overwrite: Boolean): String? =
            createScaledCopy(File(previewFolder, "${hash}_preview.jpg"), imagePath, dp(96), overwrite)

    fun createCachedPlaylistPreview(hash: String, imagePath: String, overwrite: Boolean): String? =
            createScaledCopy(File(previewFolder, "${hash}_playlist.jpg"), imagePath, dp(240), overwrite)

    private fun createScaledCopy(target: File, imagePath: String, size: Int, overwrite: Boolean): String? {
        if (target.exists() && !overwrite) return target.path
        val source = File(pathOf(imagePath))
        if (!source.exists()) return null
        val bitmap = decode(source.readBytes(), size) ?: return null
        return if (writeJpeg(scaleBitmap(bitmap, size), target)) target.path else null
    }

    private fun decode(data: ByteArray, size: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (size > 0 && Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= size) sample *= 2
        return BitmapFactory.decodeByteArray(data, 0, data.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    private fun writeJpeg(bitmap: Bitmap, file: File): Boolean = try {
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    } catch (e: Exception) {
        e.printDebug()
        false
    }
}
