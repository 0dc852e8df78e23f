/*
 * Holds a track's embedded cover bytes and its hash, filled in native code from an audio path.
 */
package air.stellio.player.Datas

import air.stellio.player.MainActivity

class CoverImageData {

    @JvmField
    var imageData: ByteArray? = null

    @JvmField
    var imageHash: ByteArray? = null

    val hashString: String?
        get() = imageHash?.takeIf { it.isNotEmpty() }?.let { String(it) }

    override fun toString() =
        "CoverImageData{imageData.size = ${imageData?.size}, imageHash = '$hashString'}"

    companion object {

        fun fromAudioPath(audioPath: String): CoverImageData {
            val coverImageData = CoverImageData()
            MainActivity.fillCoverImageData(audioPath, coverImageData)
            return coverImageData
        }
    }
}
