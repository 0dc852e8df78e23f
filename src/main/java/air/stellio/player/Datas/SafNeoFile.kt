package air.stellio.player.Datas

import air.stellio.player.App
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream

/**
 * A file on a removable volume, written through the folder access the user granted with the
 * storage access framework (plain File writes are refused there).
 */
class SafNeoFile(f: File, private val document: DocumentFile) : NeoFile(f) {

    override fun delete() = document.delete()

    override fun exists() = document.exists()

    override fun getUri(): Uri = document.uri

    override fun isDirectory() = document.isDirectory

    override fun listFiles(): Array<out NeoFile>? =
            if (!document.isDirectory) null
            else document.listFiles().map { SafNeoFile(File(file, it.name ?: ""), it) }.toTypedArray()

    override fun openInputStream(): InputStream =
            App.instance.contentResolver.openInputStream(document.uri)
                    ?: throw FileNotFoundException(document.uri.toString())

    override fun canWrite() = document.canWrite()

    override fun getNoMediaFile(): NeoFile? = resolveChild(noMediaName)

    /**
     * Finds the child, creating an empty file when it is missing.
     */
    override fun resolveChild(name: String): NeoFile? {
        val child = document.findFile(name) ?: document.createFile(mimeTypeOf(name), name)
        return child?.let { SafNeoFile(File(file, name), it) }
    }

    override fun rename(name: String): Boolean {
        val renamed = document.renameTo(name)
        if (renamed) file = File(file.parentFile, name)
        return renamed
    }

    /**
     * "wa" appends, "w" truncates.
     */
    override fun openOutputStream(append: Boolean): OutputStream =
            App.instance.contentResolver.openOutputStream(document.uri, if (append) "wa" else "w")
                    ?: throw FileNotFoundException(document.uri.toString())

    override fun createDirectory(name: String): NeoFile {
        val dir = document.findFile(name)?.takeIf { it.isDirectory } ?: document.createDirectory(name)
                ?: throw IllegalStateException("can't create folder $name in ${file.path}")
        return SafNeoFile(File(file, name), dir)
    }

    companion object {
        private fun mimeTypeOf(name: String): String =
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
                        ?: "application/octet-stream"

        /**
         * Walks from the granted root of the volume mounted at sdcard down to path. Missing folders
         * are created when autoCreate is set, otherwise a missing part gives null.
         */
        fun findDocumentFile(root: DocumentFile?, path: String, sdcard: String, autoCreate: Boolean): DocumentFile? {
            var document = root ?: return null
            val relative = path.removePrefix(sdcard).trim(File.separatorChar)
            if (relative.isEmpty()) return document
            for (name in relative.split(File.separatorChar)) {
                if (name.isEmpty()) continue
                document = document.findFile(name)
                        ?: (if (autoCreate) document.createDirectory(name) else null)
                        ?: return null
            }
            return document
        }
    }
}
