/*
 * Checks whether a package is installed by asking the package manager for its info and treating a
 * not-found error as not installed.
 */
package io.marketing.dialogs

import android.content.Context
import android.content.pm.PackageManager

fun Context.isAppInstalled(uri: String): Boolean {
    var app_installed = false
    val pm = packageManager
    if (pm != null) {
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES)
            app_installed = true
        } catch (e: PackageManager.NameNotFoundException) {
            app_installed = false
        }

    }
    return app_installed
}
