package air.stellio.player.vk.helpers

import air.stellio.player.AbsMainActivity
import air.stellio.player.MainActivity
import air.stellio.player.vk.api.model.VkAudio
import java.io.File
import java.io.IOException

/**
 * Puts VK track files found in the given folders (left from an earlier install or a backup) back
 * into the VK cache, in the lists they were saved from when that is known.
 */
class VkCacheImporter(private vararg val roots: String) : AbsMainActivity.Importer {

    @Throws(IOException::class)
    override fun doImport() {
        val db = VkDB.instance
        for (root in roots) {
            val files = File(root).listFiles() ?: continue
            for (file in files) {
                if (!file.isFile) continue
                val (ownerId, audioId) = VkAudioPaths.parseIds(file.name) ?: continue
                val path = file.absolutePath
                val known = db.getAudio(audioId, ownerId)
                if (known != null && db.getCoverPath(known) == path) continue
                val audio = known ?: VkAudio(file.nameWithoutExtension.substringBefore(" [").substringAfter(" - "),
                    ownerId, audioId, file.nameWithoutExtension.substringBefore(" - ", ""),
                    duration = MainActivity.nativeBridge.getFileInfo(path)[2])
                val info = db.getTabInfoFileManager().getFileInfo(ownerId, audioId)
                db.insertCached(audio, info?.first ?: SAVED_ITEM, info?.second, path)
            }
        }
    }

    companion object {
        // The "saved" list of VkState
        private const val SAVED_ITEM = 6
    }
}
