/*
 * Wraps a VK audio URL as a playback source. Whether it counts as remote follows the download
 * flag. While playing from cache, the codec points at a cache file, and one BASS error code is
 * recovered from by dropping the cached file.
 */
package air.stellio.player.vk.data

import air.stellio.player.Datas.main.UrlData
import air.stellio.player.Helpers.BassPlayer
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.FileUtils
import air.stellio.player.vk.api.model.VkAudio
import air.stellio.player.vk.helpers.VkAudioPaths
import air.stellio.player.vk.helpers.VkDB
import air.stellio.player.vk.plugin.VkPrefComponent

import java.io.File

class VkAudioSource(url: String, audio: VkAudio, private val isDownload: Boolean) : UrlData<VkAudio>(url, audio) {
    override val isRemote: Boolean
        get() = isDownload

    override val codec: String?
        get() {
            var codecPath: String? = null
            // Outside cache playback the codec is null; otherwise it is the cache file path built
            // from the audio and the current encoding type.
            if (PlayingService.isPlayFromCache) {
                val folder = VkAudioPaths.mainRoot(false)

                codecPath = FileUtils.joinPath(folder,
                        VkAudioPaths.getAudioFileName(audio, PlayingService.encodingType))
            }
            return codecPath
        }

    override fun handleError(e: BassPlayer.BassException): Boolean {
        // For error code 41, the file at url is deleted and its cache record removed. The method
        // returns true only if the database deletion succeeds.
        if (e.errorCode == 41) {
            File(url).delete()
            if (VkDB.instance.deleteCachedAudio(url, audio.ownerId, audio.audioId)) {
                return true
            }
        }
        return false
    }
}
