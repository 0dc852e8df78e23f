package air.stellio.player.vk.helpers

import air.stellio.player.App
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.FileUtils
import air.stellio.player.vk.api.model.VkAudio
import air.stellio.player.vk.plugin.VkPrefComponent
import android.os.Environment
import java.io.File

/**
 * Where VK tracks are kept on the device and how their files are named.
 */
object VkAudioPaths {

    /**
     * The storage the VK folders live on: the "vk_root_folder" setting, else the external storage.
     */
    fun getRootFolder(makeNecessary: Boolean): String {
        val root = App.pref.getString("vk_root_folder", null)
            ?: FileUtils.getCanonicalPathOrAbsolute(Environment.getExternalStorageDirectory())
        return root.also { if (makeNecessary) File(it).mkdirs() }
    }

    /**
     * The folder of the tracks cached while playing.
     */
    fun mainRoot(makeNecessary: Boolean): String =
        FileUtils.joinPath(getRootFolder(makeNecessary), VkPrefComponent.getCacheSubfolder())
            .also { if (makeNecessary) File(it).mkdirs() }

    /**
     * The folder of the tracks saved from My music.
     */
    fun myMusicRoot(makeNecessary: Boolean): String =
        FileUtils.getDownloadFolderPath("vk").also { if (makeNecessary) File(it).mkdirs() }

    /**
     * Type 0 names the file by the track's ids ("ownerId_audioId.mp3"), any other type by its
     * artist and title, with the ids kept in brackets so an import can find the track again.
     */
    fun getAudioFileName(audio: VkAudio, encodingType: Int): String {
        val ids = "${audio.ownerId}_${audio.audioId}"
        if (encodingType == 0) return "$ids.mp3"
        val name = "${audio.artist ?: ""} - ${audio.title}".replace(INVALID_CHARS, "_").trim()
        return "$name [$ids].mp3"
    }

    /**
     * The cached file of the track in cachePath, or in the main cache folder when no path is set.
     */
    fun getPath(audio: VkAudio, cachePath: String?): String =
        FileUtils.joinPath(cachePath ?: mainRoot(true), getAudioFileName(audio, PlayingService.encodingType))

    /**
     * The owner and track ids in a file name made by getAudioFileName, or null.
     */
    fun parseIds(fileName: String): Pair<Long, Long>? {
        val match = IDS_PATTERN.find(fileName) ?: return null
        return Pair(match.groupValues[1].toLong(), match.groupValues[2].toLong())
    }

    private val INVALID_CHARS = Regex("[\\\\/:*?\"<>|]")
    private val IDS_PATTERN = Regex("(-?\\d+)_(\\d+)]?\\.mp3$")
}
