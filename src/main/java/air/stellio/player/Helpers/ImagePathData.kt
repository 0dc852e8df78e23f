/*
 * Groups the cached image paths, an optional hash and a gallery flag for one picture.
 */
package air.stellio.player.Helpers

data class ImagePathData(
    val imageCachedPath: String,
    val imageCachedPreviewPath: String?,
    val imageHash: String?,
    val isFromGallery: Boolean,
    val imageCachedPlaylistPath: String?
)
