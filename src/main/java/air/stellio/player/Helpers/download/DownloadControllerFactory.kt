/*
 * Keeps one DownloadController per URL, together with its buffer file. getOrCreate reuses an
 * existing controller and then ignores the file passed in. Each controller it creates has an idle
 * callback that removes both map entries, so the next request for that URL builds a fresh
 * controller.
 */
package air.stellio.player.Helpers.download

import java.io.File

object DownloadControllerFactory {

    private val controllers = mutableMapOf<String, DownloadController>()
    private val bufferFiles = mutableMapOf<String, File>()

    fun getController(url: String) = controllers[url]
    fun getBufferFile(url: String?) = bufferFiles[url]

    private fun create(
        url: String,
        bufferFile: File
    ): DownloadController = DownloadController(url, bufferFile).also {
        it.setIdleCallback {
            controllers.remove(url)
            bufferFiles.remove(url)
        }
        controllers[url] = it
        bufferFiles[url] = bufferFile
    }

    fun findByBufferFile(bufferFile: File): DownloadController? {
        // Matches by absolute path. If several URLs map to the same file, the first key in map
        // order wins.
        return bufferFiles.filter { (_, file) ->
            file.absolutePath == bufferFile.absolutePath
        }.keys.firstOrNull()?.let {
            controllers[it]
        }
    }

    fun getOrCreate(url: String, bufferFile: File) =
        getController(url) ?: create(url, bufferFile)
}
