/*
 * Wraps PackageManager lookups and a few device facts so that callers get a fallback value instead
 * of an exception: a missing package gives null, false or -1. Signature hashes are hex SHA
 * digests, one per signing certificate. Cover bytes are written through a NeoFile output stream.
 * No method keeps state between calls.
 */
package air.stellio.player.Utils

import air.stellio.player.Datas.NeoFile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.BufferedOutputStream
import java.io.IOException
import java.security.MessageDigest

object  AppPackageUtils {
    /**
     * Returns one hex digest per signature, in the package's signature order. The result is null
     * when the context or package manager is null, or when any step throws, which includes a
     * package that is not installed.
     */
    fun getSignatureHashes(context: Context?, packageName: String): List<String>? {
        if (context != null) {
            val pm = context.packageManager
            if (pm != null) {
                try {
                    val packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)

                    // There are multiple signatures so iterate
                    assert(packageInfo.signatures != null)
                    // One digest object serves every signature. digest() resets it after each
                    // call, so each hash covers only that signature's bytes.
                    val md = MessageDigest.getInstance("SHA")
                    return packageInfo.signatures.map {
                        md.update(it.toByteArray())
                        StringUtils.toHex(md.digest())
                    }
                } catch (e: Exception) {
                    // Ignore
                }

            }
        }

        return null
    }

    fun isInstalled(context: Context, uri: String): Boolean =
            isPackageInstalled(context.packageManager, uri)

    /**
     * Any successful lookup counts as installed. A null manager gives false without a query. Only
     * NameNotFoundException becomes false, so any other exception propagates to the caller.
     */
    fun isPackageInstalled(packagemanager: PackageManager?, uri: String) =
            packagemanager != null && try {
                packagemanager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }

    /**
     * Reads the version name of this app's own package and gives null when the lookup cannot find
     * it.
     */
    fun getVersionName(c: Context): String? {
        try {
            return c.packageManager.getPackageInfo(c.packageName,
                    0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            return null
        }

    }

    /**
     * -1 marks a package that was not found.
     */
    fun getVersionCode(packageName: String, c: Context): Int {
        try {
            return c.packageManager.getPackageInfo(packageName,
                    0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            return -1
        }

    }

    /**
     * From Lollipop on, the first entry of SUPPORTED_ABIS is the device's preferred ABI. Older
     * releases expose only CPU_ABI.
     */
    val abi: String
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Build.SUPPORTED_ABIS[0]
        } else {
            Build.CPU_ABI
        }

    /**
     * Opens the file with false passed to openOutputStream and writes all the bytes, returning
     * false on any exception. The finally block closes the buffered stream, which also flushes it,
     * and an IOException from closing is swallowed.
     */
    fun writeCoverToFile(cover: ByteArray, f: NeoFile): Boolean {
        var os: BufferedOutputStream? = null
        try {
            val fos = f.openOutputStream(false)
            os = BufferedOutputStream(fos)
            os.write(cover)
            return true
        } catch (e: Exception) {
            return false
        } finally {
            try {
                os?.close()
            } catch (ignored: IOException) {
            }

        }
    }

}
