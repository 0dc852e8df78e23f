/*
 * Runs queued track downloads one at a time as a foreground service. startDownload appends to the
 * shared list and starts the service. Each start runs startNext, which begins the first idle entry
 * unless one is already downloading. DownloadData reports progress and state back through this
 * service, and the service passes them, moved onto App.handler, to the one bound
 * DownloadingListener. The list and currentPosition sit in the companion, so a bound client sees
 * them across service restarts.
 */
package air.stellio.player.Services

import air.stellio.player.App
import air.stellio.player.Datas.main.DownloadData
import air.stellio.player.Datas.states.BaseState
import air.stellio.player.MainActivity
import air.stellio.player.R
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.Environment
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.io.File

/**
 * Downloads remote tracks one after another. The list of downloads lives in the companion, so it
 * outlives the service and the dialog that shows it binds to read it.
 */
class DownloadingService : Service(), DownloadData.ProgressListener {

    /**
     * Callbacks to the bound client; every position is an index into downloads at the time of the
     * call.
     */
    interface DownloadingListener {
        fun onStateChanged(downloadPosition: Int, newState: Int)

        fun onProgressChanged(downloaded: Long, total: Long, downloadPosition: Int, progress: Int)

        fun onItemRemoved(position: Int)
    }

    inner class DownloadingBinder : Binder() {
        val service: DownloadingService
            get() = this@DownloadingService
    }

    /**
     * Only one listener is kept; setting another replaces it, and null detaches the client.
     */
    private var progressListener: DownloadingListener? = null

    /**
     * This is the shared companion list itself, so a client that changes it changes the queue.
     */
    val downloads: ArrayList<DownloadData>
        get() = downloadList

    override fun onBind(intent: Intent): IBinder = DownloadingBinder()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started through startForegroundService must call startForeground soon, so this
        // runs before any other work.
        startForeground(NOTIFICATION_ID, buildNotification())
        startNext()
        // Killed by the system, the service is not recreated; the companion list stays only while
        // the process lives.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Detaches every download from this instance, so a running download no longer calls into a
        // destroyed service.
        for (data in downloadList) data.setProgressListener(null)
        super.onDestroy()
    }

    fun setProgressListener(listener: DownloadingListener?) {
        progressListener = listener
    }

    /** Starts the first waiting download unless one is running; stops the service when none is left. */
    private fun startNext() {
        // Only one download runs at a time, and the state checks here are what keep it that way.
        if (downloadList.any { it.state == DownloadData.stateDownloading }) return
        val index = downloadList.indexOfFirst { it.state == DownloadData.stateIdle }
        if (index == -1) {
            stopForeground(true)
            stopSelf()
            return
        }
        currentPosition = index
        val data = downloadList[index]
        data.setProgressListener(this)
        data.start()
        progressListener?.onStateChanged(index, DownloadData.stateDownloading)
        updateNotification()
    }

    /**
     * The percentage is integer math: 250 of 1000 bytes gives 25. A total of 0 (unknown size)
     * gives 0 rather than a division by zero.
     */
    override fun onProgress(totalCount: Long, totalDownloads: Long) {
        App.handler.post {
            val progress = if (totalCount > 0) (totalDownloads * 100 / totalCount).toInt() else 0
            progressListener?.onProgressChanged(totalDownloads, totalCount, currentPosition, progress)
        }
    }

    override fun onStateChanged(state: Int, downloadData: DownloadData) {
        App.handler.post {
            // The position is looked up again, because removals may have moved the entry. An entry
            // no longer in the list gets no callback but still finishes its own handling below.
            val position = downloadList.indexOf(downloadData)
            if (position != -1) progressListener?.onStateChanged(position, state)
            if (state == DownloadData.stateFinished) saveDownloaded(downloadData)
            // A failed download does not stop the queue; the next idle one starts.
            if (state == DownloadData.stateFinished || state == DownloadData.stateFailed) startNext()
        }
    }

    /**
     * A finished file goes to its place, and the plugin of its list records it there (a VK track
     * becomes a cached one).
     */
    private fun saveDownloaded(data: DownloadData) {
        // Without a downloaded file, nothing is moved or recorded.
        val file = data.file2 ?: return
        val dest = File(data.destPath)
        if (file != dest) {
            dest.parentFile?.mkdirs()
            // renameTo fails across storage volumes; copying with overwrite and then deleting the
            // temporary file covers that case.
            if (!file.renameTo(dest)) {
                file.copyTo(dest, true)
                file.delete()
            }
        }
        App.pluginController.findPlugin(data.stateToSave.pluginId)?.onAudioPathChanged(data.audio, dest.path, data.stateToSave)
    }

    fun cancelAll() {
        for (data in downloadList) {
            data.setProgressListener(null)
            // A finished download is not cancelled, so its saved file stays.
            if (data.state != DownloadData.stateFinished) data.cancel()
        }
        downloadList.clear()
        // With the list empty, startNext finds no idle entry and stops the service.
        startNext()
    }

    fun clearFinished() {
        val current = downloadList.getOrNull(currentPosition)
        downloadList.removeAll { it.state == DownloadData.stateFinished }
        // currentPosition follows the same entry after removal. For example, [finished, finished,
        // downloading] with current 2 becomes [downloading] with current 0. If the current entry
        // was itself removed, the index is left as it was.
        val index = if (current != null) downloadList.indexOf(current) else -1
        if (index != -1) {
            currentPosition = index
            if (current?.state == DownloadData.stateDownloading) updateNotification()
        }
    }

    fun remove(position: Int) {
        val data = downloadList.getOrNull(position) ?: return
        data.setProgressListener(null)
        if (data.state != DownloadData.stateFinished) data.cancel()
        downloadList.removeAt(position)
        // Removing an earlier entry shifts the current one down: removing 1 while current is 3
        // makes it 2.
        if (position < currentPosition) {
            currentPosition--
            if (downloadList.getOrNull(currentPosition)?.state == DownloadData.stateDownloading) updateNotification()
        }
        progressListener?.onItemRemoved(position)
        startNext()
    }

    fun retry(position: Int) {
        val data = downloadList.getOrNull(position) ?: return
        // Any state becomes idle. It starts at once only when nothing else is downloading.
        data.state = DownloadData.stateIdle
        progressListener?.onStateChanged(position, DownloadData.stateIdle)
        startNext()
    }

    fun pauseAll() {
        for ((position, data) in downloadList.withIndex()) {
            // Idle entries are paused too, so a later startNext does not pick them up.
            if (data.state == DownloadData.stateDownloading || data.state == DownloadData.stateIdle) {
                data.pause()
                progressListener?.onStateChanged(position, DownloadData.statePaused)
            }
        }
        // The notification is removed, but the service keeps running.
        stopForeground(true)
    }

    fun resumeAll() {
        for ((position, data) in downloadList.withIndex()) {
            if (data.state == DownloadData.statePaused) {
                data.state = DownloadData.stateIdle
                progressListener?.onStateChanged(position, DownloadData.stateIdle)
            }
        }
        // The service goes foreground again before startNext, which may stop it when no entry is
        // idle.
        startForeground(NOTIFICATION_ID, buildNotification())
        startNext()
    }

    private fun buildNotification() = NotificationCompat.Builder(this, getNotificationChannel(this)?.id ?: CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(downloadList.getOrNull(currentPosition)?.displayName)
            .setContentText(getString(R.string.notif_downloading, currentPosition + 1, downloadList.size))
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java).setAction("air.stellio.player.action.downloads"),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .build()

    private fun updateNotification() {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, buildNotification())
    }

    companion object {
        private const val NOTIFICATION_ID = 2
        private const val CHANNEL_ID = "downloads"

        /**
         * Lives in the companion, so startDownload can fill it before the service exists.
         */
        private val downloadList = ArrayList<DownloadData>()

        /** Index of the download that runs (or ran last). */
        var currentPosition: Int = 0
            private set

        /** Queues the downloads and starts the service that runs them. */
        fun startDownload(list: List<DownloadData>) {
            // If the service already runs, the new start reaches onStartCommand again, and
            // startNext leaves the running download alone.
            downloadList.addAll(list)
            val context = App.instance
            val intent = Intent(context, DownloadingService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
        }

        /**
         * Folder the downloads of a list go to: the app folder in the music directory, with a
         * subfolder named after the list when byList is set.
         */
        fun getDownloadFolder(state: BaseState, byList: Boolean): String {
            val root = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Stellio")
            val title = state.title
            // Separators in the title are replaced, so "Rock/Pop" becomes one folder "Rock_Pop". A
            // null or empty title uses the root folder.
            val folder = if (byList && !title.isNullOrEmpty()) File(root, title.replace(File.separatorChar, '_')) else root
            return folder.path
        }

        /** The downloads notification channel (Android O and later; null before). */
        fun getNotificationChannel(context: Context): NotificationChannel? {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // An existing channel is reused; otherwise it is created once here at low importance.
            return manager.getNotificationChannel(CHANNEL_ID) ?: NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notif_channel_downloads), NotificationManager.IMPORTANCE_LOW).also {
                manager.createNotificationChannel(it)
            }
        }
    }
}
