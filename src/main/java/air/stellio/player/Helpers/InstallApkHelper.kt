/*
 * Installs an update APK. If a matching file is already in the public Downloads folder, it opens
 * the system installer at once. Otherwise it queues the file with DownloadManager, waits for the
 * completion broadcast, posts a notification and then opens the installer on the downloaded file.
 * The local file name is the last segment of the remote path, so the cache check and the download
 * destination refer to the same file. A preference flag stores the version code when a download
 * starts, and isCachedUpdateAvailable reads it and clears it.
 */
package air.stellio.player.Helpers

import air.stellio.player.App
import air.stellio.player.Activities.getVersionCode
import air.stellio.player.Datas.NeoFile
import air.stellio.player.R
import air.stellio.player.Services.DownloadingService

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

import androidx.core.app.NotificationCompat

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject
import io.reactivex.subjects.PublishSubject

import java.io.File
import java.net.URI

class InstallApkHelper(private val context: Context, private val httpApkPath: String) {
    /**
     * Derived once at construction, for example a remote path ending in /files/update.apk gives
     * update.apk.
     */
    private val localApkPath = getApkFileName(httpApkPath)

    /**
     * With extendedChecks the archive must also parse and carry this app's package name; without
     * it only existence is checked.
     */
    fun isLocalApkReady(extendedChecks: Boolean) =
        isApkFileValid(context, getDownloadFile(localApkPath), extendedChecks)

    fun downloadAndInstall() {
        // installApk returns false only when the cached file is missing or fails the package
        // check, and that is the only case that starts a download.
        val isInstalled = installApk(getDownloadFile(localApkPath))
        if (!isInstalled) {
            // isCachedUpdateAvailable later reports true only while the running version code still
            // equals the one stored here.
            App.pref.edit().putInt("update_from_cache_available", getVersionCode()).apply()
            // downloadCompleteObservable enqueues the download and registers its receiver as soon
            // as it is called; the schedulers govern only the subscription, and observeOn delivers
            // the local URI on the main thread.
            downloadCompleteObservable(
                context,
                httpApkPath,
                localApkPath,
                updateNotificationTitle,
                "application/vnd.android.package-archive"
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    postDownloadCompleteNotification()
                    // The emitted value is DownloadManager's local URI string, and File(URI)
                    // accepts only a file: URI.
                    installApk(File(URI.create(it)))
                }, {
                    AppLogger.logException("Error during download $httpApkPath", it)
                })
        }
    }

    /**
     * Returns false with no side effects when the file fails the full validity check; otherwise it
     * starts the installer activity and returns true.
     */
    private fun installApk(file: File): Boolean {
        if (!isApkFileValid(context, file, true)) {
            return false
        }

        val downloadedApkUri = NeoFile(file).getUri()
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            // From N onward the intent only grants read access to the file's URI; before N it
            // launches the installer in a fresh task instead.
            this.flags =
                if (supportsUnknownSourcesFlag) Intent.FLAG_GRANT_READ_URI_PERMISSION else Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            setDataAndType(downloadedApkUri, "application/vnd.android.package-archive")
        }

        // Before N, with unknown sources off, the first change to that setting is awaited and
        // installation is retried only if the setting is now on; the installer below is still
        // started right away.
        if (!supportsUnknownSourcesFlag && !isUnknownSourcesAllowed()) {
            observeUnknownSources(context, Settings.Secure.INSTALL_NON_MARKET_APPS).subscribe({
                if (isUnknownSourcesAllowed()) {
                    installApk(file)
                }
            }, { AppLogger.logException("Error during listen secure options", it) })
        }
        context.startActivity(installIntent)

        return true
    }

    private fun isUnknownSourcesAllowed() = Settings.Secure.getInt(
        context.contentResolver,
        Settings.Secure.INSTALL_NON_MARKET_APPS,
        0
    ) != 0

    /**
     * True on API 24 (N) and later.
     */
    private val supportsUnknownSourcesFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

    private fun isOreoOrLater() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    private fun postDownloadCompleteNotification() {
        // The channel is dereferenced only on O and later, where the builder needs a channel id.
        val channel = DownloadingService.getNotificationChannel(context)

        val notificationBuilder = if (isOreoOrLater()) {
            NotificationCompat.Builder(context, channel!!.id)
        } else {
            NotificationCompat.Builder(context)
        }
        val intentViewDownloads = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
        )
        notificationBuilder.setContentIntent(
            PendingIntent.getActivity(context, 0, intentViewDownloads, 0)
        )
        notificationBuilder.setSmallIcon(R.drawable.ic_action_accept)
        notificationBuilder.setContentTitle(context.getString(R.string.download_complete))
        notificationBuilder.setContentText(localApkPath)
        notificationBuilder.setAutoCancel(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC)
        }
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A fixed id, so a later completion replaces the earlier notification instead of adding
        // another.
        val notificationId = 1000
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    private val updateNotificationTitle
        get() = context.getString(R.string.update_notif_title)

    companion object {
        private val downloadsDirectory = Environment.DIRECTORY_DOWNLOADS

        // Clears the flag on any non-zero read, so a second call returns false; the result is true
        // only when the stored code equals the current version code.
        fun isCachedUpdateAvailable() =
            if (App.pref.getInt("update_from_cache_available", 0).let { result ->
                    if (result != 0) {
                        App.pref.edit().putInt("update_from_cache_available", 0).apply()
                        result == getVersionCode()
                    } else {
                        false
                    }
                }) true else false

        // Resolves to the public Downloads directory, the same place downloadCompleteObservable
        // writes to.
        fun getDownloadFile(fileName: String) =
            File(Environment.getExternalStoragePublicDirectory(downloadsDirectory), fileName)

        fun getApkFileName(httpApkPath: String) =
            httpApkPath.substringAfterLast(File.separatorChar)

        // getPackageArchiveInfo gives null for an archive it cannot parse, so the comparison fails
        // and the file counts as invalid.
        fun isApkFileValid(context: Context, localApkFile: File, extendedChecks: Boolean = false) =
            localApkFile.exists() && (!extendedChecks || context.packageManager.getPackageArchiveInfo(
                localApkFile.path,
                0
            )?.packageName == context.packageName)

        // Completes on the first change of the given secure setting; doFinally unregisters the
        // observer when the stream ends or is disposed.
        private fun observeUnknownSources(context: Context, field: String): Completable {
            val subject = CompletableSubject.create()
            val contentObserver = object : ContentObserver(null) {
                override fun onChange(selfChange: Boolean) {
                    subject.onComplete()
                }

                override fun deliverSelfNotifications() = true
            }
            val value = Settings.Secure.getUriFor(field)
            context.contentResolver.registerContentObserver(value, false, contentObserver)

            return subject.doFinally {
                context.contentResolver.unregisterContentObserver(contentObserver)
            }.hide()
        }

        private fun downloadCompleteObservable(
            context: Context,
            url: String,
            fileName: String,
            title: String,
            mimeType: String
        ): Observable<String> {
            val downloadManager =
                context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The download is queued when this function runs, not when the result is subscribed.
            val downloadId: Long = downloadManager.enqueue(
                DownloadManager.Request(Uri.parse(url))
                    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                    .setTitle(title)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                    .setMimeType(mimeType)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            )
            val subject = PublishSubject.create<String>()

            // The receiver sees every download-complete broadcast, ignores those for other ids,
            // and unregisters itself on the first match.
            context.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent) {
                    val id = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0
                    )
                    if (downloadId == id) {
                        context?.unregisterReceiver(this)
                        val query =
                            DownloadManager.Query().setFilterById(downloadId)

                        // Gives the local URI only when the row exists and its status is
                        // successful; a failed download, a missing row or a null cursor all give
                        // null.
                        val downloadLocalUri =
                            downloadManager.query(query).use { it?.takeIf { it.moveToFirst() }?.let { cursor ->
                                val columnIndex =
                                    cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                                if (cursor.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                                    cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                                } else {
                                    null
                                }
                            }}

                        // Subscribers receive either one URI followed by completion or a single
                        // error.
                        if (downloadLocalUri.isNullOrEmpty()) {
                            subject.onError(IllegalArgumentException("Wrong local apk path"))
                        } else {
                            subject.onNext(downloadLocalUri)
                            subject.onComplete()
                        }
                    }
                }
            }, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            // hide() stops callers from casting back to the subject and emitting into it.
            return subject.hide()
        }
    }
}
