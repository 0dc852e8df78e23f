package air.stellio.player.Utils

import air.stellio.player.App
import android.os.Environment
import java.io.File

/**
 * The storage volumes of the device: the primary (emulated) storage and the removable ones (SD
 * cards, USB drives), found through the app's external files folders, one on each volume.
 */
object StorageUtils {

    @Volatile
    var paths: List<String> = findStoragePaths()
        private set

    /**
     * Volumes come and go (cards are mounted and removed), so this is called before each scan.
     */
    fun refreshStorages() {
        paths = findStoragePaths()
    }

    fun getStoragePaths(): HashSet<String> = HashSet(paths)

    fun getStorageDirectories(): List<File> = paths.map { File(it) }

    /**
     * The removable volumes, which apps may write to only through the storage access framework.
     */
    fun getPossibleSdcardPaths(): Set<String> {
        val primary = Environment.getExternalStorageDirectory().absolutePath
        return paths.filterTo(LinkedHashSet()) { it != primary }
    }

    private fun findStoragePaths(): List<String> {
        val result = LinkedHashSet<String>()
        result.add(Environment.getExternalStorageDirectory().absolutePath)
        App.instance.getExternalFilesDirs(null).forEach { dir ->
            // <volume>/Android/data/<package>/files
            val path = dir?.absolutePath ?: return@forEach
            val index = path.indexOf("/Android/data/")
            if (index > 0) result.add(path.substring(0, index))
        }
        return result.filter { File(it).exists() }
    }
}
