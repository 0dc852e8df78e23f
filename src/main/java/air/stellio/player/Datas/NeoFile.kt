/*
 * Wraps a java.io.File with methods to read, write, list, rename and copy it, and newInstance acts
 * as the factory. From Android M on, newInstance returns a SafNeoFile instead when the path lies
 * under a root from StorageUtils.getPossibleSdcardPaths that has a stored document tree URI. Those
 * SafNeoFile instances are kept in sdcardCache by absolute path. The copy helpers work only
 * through openInputStream and openOutputStream, so either end may be a plain file or a SAF
 * document. The base methods act directly on the file field.
 */
package air.stellio.player.Datas

import air.stellio.player.App
import air.stellio.player.Dialogs.FoldersChooserDialog
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.MainActivity
import air.stellio.player.Utils.AppPackageUtils
import air.stellio.player.Utils.FileUtils
import air.stellio.player.Utils.StorageUtils
import air.stellio.player.Utils.StringUtils
import air.stellio.player.Utils.printDebug

import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Collections

open class NeoFile(f: File) {

    companion object {
        /**
         * A stored grant URI must start with this prefix before newInstance treats the path as an
         * SD card document.
         */
        val storageAuthority = "content://com.android.externalstorage.documents"
        val minSdkSdcard = Build.VERSION_CODES.M
        val noMediaName = ".nomedia"

        private val packageId = AppPackageUtils.getVersionCode(
                App.instance.packageName,
                App.instance).toString()

        /**
         * Holds the SafNeoFile instances built by newInstance, keyed by absolute path, so a later
         * call for the same path skips the document tree walk.
         */
        private val sdcardCache = Collections.synchronizedMap<String, SafNeoFile>(mutableMapOf())

        /**
         * True only for a path one level under /storage. For example, "/storage/1234-5678" has two
         * separators and passes, while "/storage/1234-5678/Music" has three and fails.
         */
        fun isSdCardPath(path: String): Boolean {
            AppLogger.logDebug("neofile: isSdCardMarshmallow path = $path")
            return path.startsWith("/storage") && StringUtils.countChar(path, File.separatorChar) == 2
        }

        // Файл во внешнем кэше; прежний файл с тем же именем удаляется
        fun createCacheFile(name: String): File {
            return File(App.instance.externalCacheDir, "${packageId}_$name").apply { delete() }
        }

        /**
         * Returns the first root that is a string prefix of the path, so the list order decides
         * between overlapping roots. Below minSdkSdcard it always returns null.
         */
        fun findStorageRoot(pathToCheck: String): String? {
            if (Build.VERSION.SDK_INT >= minSdkSdcard) {
                val roots = StorageUtils.getPossibleSdcardPaths()
                for (r in roots) {
                    if (pathToCheck.startsWith(r)) {
                        return r
                    }
                }
            }
            return null
        }

        /**
         * A path is restricted only when all three conditions hold: it is under a known root,
         * File.canWrite is false, and no SD card permission is stored for that root. A path with
         * no root is never restricted.
         */
        fun isRestrictedPath(pathToCheck: String): Boolean {
            val root = findStorageRoot(pathToCheck)
            if (root != null && !File(pathToCheck).canWrite() && !FoldersChooserDialog.hasSdcardPermission(root)) {
                return true
            }
            return false
        }

        fun treeUriToPath(uri: String): String? {
            val index = uri.indexOf("tree/")
            if (index != -1) {
                //index +  tree/ = 5 символов
                var uri2 = uri.substring(index + 5 - 1)
                uri2 = uri2.replace("%2F", "/")
                        .replace("%3A", "/")
                return FileUtils.normalizeSeparators("/storage" + uri2)
            } else return null
        }

        fun copyFile(from: File, to: File) = copyFileTo(NeoFile(from), to)

        fun copyFile(from: File, neoTo: NeoFile) = copyFile(NeoFile(from), neoTo)


        /**
         * Streams neoFrom into neoTo in 1024-byte chunks and truncates the target first. Any
         * exception is logged and returns false, and the target may then hold partial data.
         */
        fun copyFile(neoFrom: NeoFile, neoTo: NeoFile): Boolean {
            var inChannel: BufferedInputStream? = null
            var outChannel: OutputStream? = null

            try {
                inChannel = BufferedInputStream(neoFrom.openInputStream())
                outChannel = neoTo.openOutputStream(false)

                val buffer = ByteArray(1024)
                var length = inChannel.read(buffer)
                while (length > 0) {
                    outChannel.write(buffer, 0, length)
                    length = inChannel.read(buffer)
                }
                return true
            } catch (e: Exception) {
                AppLogger.logException(e)
                return false
            } finally {
                try {
                    inChannel?.close()
                } catch (e: IOException) {
                    AppLogger.logException(e)
                }
                try {
                    outChannel?.close()
                } catch (e: IOException) {
                    AppLogger.logException(e)
                }
            }
        }

        /**
         * Resolves the parent directory through newInstance without auto-create, then resolves the
         * child by name. A null child counts as failure, and nothing is copied.
         */
        fun copyFileTo(neoFrom: NeoFile, to: File): Boolean {
            val neoDir = NeoFile.newInstance(to.parentFile, false)
            val neoFile = neoDir.resolveChild(to.name)
            return neoFile != null && NeoFile.copyFile(neoFrom, neoFile)
        }

        fun newInstance(path: String, withAutoCreate: Boolean = false) =
                newInstance(File(path), withAutoCreate)

        /**
         * Returns a SafNeoFile only when one is cached or can be built and its canWrite is true.
         * In every other case, including below minSdkSdcard, it returns a plain NeoFile over f.
         */
        fun newInstance(f: File, withAutoCreate: Boolean = false): NeoFile {
            val path = f.absolutePath

            var n: NeoFile? = null
            if (Build.VERSION.SDK_INT >= minSdkSdcard) {
                n = sdcardCache[path]
                // With auto-create, a cached entry that no longer exists is dropped, so the lookup
                // below runs again with withAutoCreate. Without auto-create, the cached entry is
                // kept as it is.
                if (withAutoCreate && n?.exists() == false) {
                    n = null
                }
                if (n == null) {
                    val sdcard = findStorageRoot(path)

                    AppLogger.logDebug("neofile: newInstanceCheckSdcard path = $path sdcard = $sdcard")

                    n = sdcard?.let {
                        val rootUri = FoldersChooserDialog.getSdcardDocumentUri(sdcard)
                        // A missing grant URI, or one from another provider, leaves n null.
                        if (rootUri?.startsWith(storageAuthority) == true) {
                            val root = DocumentFile.fromTreeUri(App.instance, Uri.parse(rootUri))
                            val neoRoot = SafNeoFile.findDocumentFile(root, path, sdcard, withAutoCreate)
                            (if (neoRoot != null) {
                                SafNeoFile(File(path), neoRoot)
                            } else null)
                                    ?.apply {
                                        // The entry is cached before the canWrite check below, so
                                        // an entry that cannot write stays cached but is not
                                        // returned.
                                        sdcardCache[path] = this
                                    }
                        } else {
                            null
                        }
                    }

                }
            }

            return if (n?.canWrite() == true) n else NeoFile(f)
        }
    }

    var file: File = f
        protected set

    open fun delete() = file.delete()

    open fun exists() = file.exists()

    fun getAbsolutePath(): String = file.absolutePath

    open fun getUri(): Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        try {
            FileProvider.getUriForFile(App.instance,
                    App.instance.packageName + ".Helpers.GenericFileProvider.all", file)
        } catch (e: Exception) {
            e.printDebug()
            Uri.fromFile(file)
        }
    } else {
        Uri.fromFile(file)
    }

    open fun isDirectory() = file.isDirectory

    /**
     * Returns null when File.list returns null. Children are always plain NeoFile instances, never
     * SafNeoFile.
     */
    open fun listFiles(): Array<out NeoFile>? = file.list()?.map {
        NeoFile(File(file, it))
    }?.toTypedArray()

    @Throws(IOException::class)
    open fun openInputStream(): InputStream = FileInputStream(file)

    open fun canWrite() = file.canWrite()

    /**
     * Made when missing, as the SD-card variant does; null unless MainActivity.checkFile then
     * accepts the ".nomedia" file.
     */
    open fun getNoMediaFile(): NeoFile? = File(file, noMediaName).let {
        // runCatching swallows a failed createNewFile, which leaves the decision to
        // MainActivity.checkFile.
        if (MainActivity.checkFile("nomedia content", it.apply { runCatching { createNewFile() } })) {
            NeoFile(it)
        } else
            null
    }

    open fun resolveChild(name: String): NeoFile? {
        return NeoFile(File(file, name))
    }

    /**
     * Renames within the same parent and returns the result of File.renameTo. The file field is
     * not updated, so this object still points at the old path.
     */
    open fun rename(name: String) =
            file.renameTo(File(FileUtils.getParentPath(getAbsolutePath()), name))

    @Throws(Exception::class)
    open fun openOutputStream(append: Boolean): OutputStream = FileOutputStream(file, append)

    /**
     * mkdirs also creates missing parents. Its result is ignored, so the returned NeoFile may
     * point at a directory that was never created.
     */
    open fun createDirectory(name: String): NeoFile {
        val f = File(file, name)
        f.mkdirs()
        return NeoFile(f)
    }

}
