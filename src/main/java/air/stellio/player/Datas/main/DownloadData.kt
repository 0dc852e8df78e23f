package air.stellio.player.Datas.main

import air.stellio.player.Datas.NeoFile
import air.stellio.player.Datas.ScheduledObservable
import air.stellio.player.Datas.states.BaseState
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.download.DownloadController
import air.stellio.player.Helpers.download.DownloadControllerFactory
import air.stellio.player.Utils.FileUtils
import air.stellio.player.Utils.io

import android.text.TextUtils

import io.reactivex.Completable
import io.reactivex.functions.Action

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool

/**
 * Класс для одной закачки. Содержит url для закачки и путь в файловой системе
 */
class DownloadData(
    val audio: AbsAudio,
    val destPath: String,
    val stateToSave: BaseState,
    val useMp3SuffixValue: Boolean,
    private val urlDataObservable: ScheduledObservable<UrlData<*>>
) : Action {

    @Volatile
    var file2: File? = null
        private set

    @Volatile
    var bytesDownloadedValue: Long = 0
        private set

    @Volatile
    var totalBytesValue: Long = 0
        private set

    private var url: String? = null

    /** Written directly by its setter, with no lock and no listener call. */
    @Volatile
    var state: Int = 0

    private var downloadController: DownloadController? = null

    private var progressTimer: Timer? = null

    @Volatile
    private var progressListener: ProgressListener? = null

    /**
     * Возвращает отображаемое имя трека
     */
    val displayName: String
        get() = "${audio.artist} - ${audio.title}"

    /**
     * Запускаем закачку. Вначале получим урл для аудио и после этого приступаем к запуску
     */
    fun start() {
        // The state is set before the URL is fetched, so a pause in between makes the copy loop in
        // run stop before it writes any byte.
        synchronized(this) {
            state = STATE_DOWNLOADING
        }
        // The URL is kept after the first fetch, so a resumed start skips the fetch.
        if (TextUtils.isEmpty(url)) {
            urlDataObservable.subscribe({ urlData ->
                url = urlData.url
                runOnIoScheduler()
            }, { resetAndFail() })
        } else {
            runOnIoScheduler()
        }
    }

    /**
     * The download work itself is this Action's run(), wrapped in a Completable.
     */
    private fun runOnIoScheduler() {
        Completable.fromAction(this)
            .io()
            .subscribe()
    }

    /**
     * Отменяем закачку. Останавливаем и закачку и все процессы. Удаляем
     * временные файлы
     */
    fun cancel() {
        synchronized(this) {
            state = STATE_IDLE
        }
        cancelProgressTimer()
        downloadController?.removeFlag(0)
        deletePartialFile()
    }

    /**
     * A controller-driven download hands its file back through releaseFlag(0), and a plain HTTP
     * download deletes the file directly.
     */
    private fun deletePartialFile() {
        file2?.run {
            val downloadControllerValue = downloadController
            if (downloadControllerValue != null) {
                downloadControllerValue.releaseFlag(0)
            } else {
                delete()
            }
        }
    }

    /**
     * Пауза закачки. Останавливает таймеры, закачку и файл. Если есть ошибка с закачкой (состояние)
     * failed, то принудительно ставим состояние pause
     */
    fun pause() {
        cancelProgressTimer()
        downloadController?.pause()
        synchronized(this) {
            state = STATE_PAUSED
        }
    }

    override fun run() {
        if (TextUtils.isEmpty(url)) {
            resetAndFail()
            return
        }
        // The file is kept across runs, so a resumed run appends to the same file.
        if (file2 == null) {
            file2 = DownloadControllerFactory.getBufferFile(url)
                ?: createFile(destPath, useMp3SuffixValue)
        }
        // Any URL containing ".m3u", which includes ".m3u8", goes through a download controller
        // instead of a single HTTP request.
        if (url?.contains(".m3u") == true) downloadM3U8()
        else downloadFile()
    }

    private fun cancelProgressTimer() {
        progressTimer?.cancel()
        progressTimer = null
    }

    private fun resetAndFail() {
        totalBytesValue = 0
        bytesDownloadedValue = 0
        deletePartialFile()
        setStateAndNotify(STATE_FAILED)
    }

    private fun downloadFile() {
        val requestBuilder = Request.Builder()
        requestBuilder.url(url!!)
        requestBuilder.get()

        // continue from the already downloaded part
        if (bytesDownloadedValue > 0) {
            // This resumes from the stored offset, e.g. 1048576 bytes already written sends
            // "bytes=1048576-".
            requestBuilder.addHeader("Range", "bytes=$bytesDownloadedValue-")
        }

        var response: Response? = null
        var fos: FileOutputStream? = null
        try {
            response = okHttpClientDownload.newCall(requestBuilder.build()).execute()
            val localResponse = response!!
            // The total is taken only on the first request, because a ranged response reports just
            // the remaining length in Content-Length.
            if (bytesDownloadedValue <= 0) {
                // for first downloads we need to specify length
                val totalBytesValue = localResponse.header("Content-Length")
                // A missing or non-positive length fails the download and deletes the partial
                // file.
                if (totalBytesValue == null || (totalBytesValue.toLongOrNull() ?: 0) < 1 ||
                    totalBytesValue == ""
                ) {
                    // no usable content length
                    resetAndFail()
                    response.close()
                    return
                } else {
                    try {
                        synchronized(this) {
                            this.totalBytesValue = totalBytesValue.toLong()
                        }
                    } catch (e: NumberFormatException) {
                        resetAndFail()
                        response.close()
                        return
                    }
                }
            }
            // The file is opened in append mode only when resuming, otherwise it is truncated.
            val fos2 = FileOutputStream(
                file2!!,
                bytesDownloadedValue > 0
            )
            fos = fos2
            val fis = localResponse.body()!!.byteStream()
            val buffer = ByteArray(4 * 1024)
            var read = 0

            // The state is checked before every 4 KiB chunk, so pause or cancel stops the copy
            // after the current chunk and keeps the written bytes for a resume.
            while (state == STATE_DOWNLOADING && fis.read(buffer)
                    .also { read = it } > 0
            ) {
                fos2.write(buffer, 0, read)
                synchronized(this) {
                    bytesDownloadedValue += read.toLong()
                }
                progressListener?.onProgress(totalBytesValue, bytesDownloadedValue)
            }
            // A paused download keeps STATE_PAUSED here instead of being marked finished.
            if (state == STATE_DOWNLOADING) {
                setStateAndNotify(STATE_FINISHED)
            }
            try {
                fos2.close()
            } catch (ignored: IOException) {
            }
        } catch (e: IOException) {
            // An I/O failure zeroes both counters and removes the file, so the next start
            // downloads from the beginning.
            resetAndFail()
            try {
                fos?.close()
            } catch (ignored: IOException) {
            }
        } catch (e: Throwable) {
            // Other throwables close the stream and the response, then propagate without changing
            // the state.
            try {
                fos?.close()
            } catch (ignored: IOException) {
            }
            response?.close()
            throw e
        }
        response?.close()
    }


    private fun downloadM3U8() {
        cancelProgressTimer()
        progressTimer = Timer()
        // A controller already bound to this URL is resumed rather than replaced.
        if (downloadController?.url == url) {
            downloadController?.resume()
            AppLogger.logInfo("#BassPlayer startDownloadM3U8 resume download ${hashCode()}")
        } else {
            val controller = DownloadControllerFactory.getOrCreate(url!!, file2!!)
            controller.addFlag(0)
            controller.addCompletionListener { _, _ ->
                cancelProgressTimer()
                // Completion marks the download finished only while it is still downloading.
                if (state == stateDownloading) {
                    setStateAndNotify(stateFinished)
                }
                controller.removeFlag(0)
            }
            controller.addErrorListener { _ ->
                cancelProgressTimer()
                resetAndFail()
                controller.removeFlag(0)
            }
            controller.retry()
            downloadController = controller
        }
        // This runs every 1000 ms starting at once. While the total does not exceed the downloaded
        // count (both are 0 at first), both values come from the controller's totals; afterwards
        // only the byte progress is read.
        progressTimer?.schedule(object : TimerTask() {
            override fun run() {
                if (totalBytesValue <= bytesDownloadedValue) {
                    bytesDownloadedValue = downloadController?.getDownloadedBytes() ?: 0
                    totalBytesValue = downloadController?.getLength()?.first ?: 0
                } else {
                    bytesDownloadedValue = downloadController?.getByteProgress()?.first ?: 0
                }
                progressListener?.onProgress(totalBytesValue, bytesDownloadedValue)
            }
        }, 0, 1000)
    }

    /**
     * The state is written under the lock, but the listener is called outside it.
     */
    private fun setStateAndNotify(state: Int) {
        synchronized(this) {
            this.state = state
        }
        progressListener?.onStateChanged(state, this)
    }

    override fun toString(): String {
        return "DownloadData{audio=${audio.title}}"
    }

    fun setProgressListener(
        progressListener: ProgressListener?
    ) {
        this.progressListener = progressListener
    }

    /**
     * These setters write directly, with no lock and no listener call.
     */
    fun setBytesDownloaded(bytesDownloaded: Long) {
        this.bytesDownloadedValue = bytesDownloaded
    }

    fun setTotalBytes(totalBytes: Long) {
        this.totalBytesValue = totalBytes
    }

    interface ProgressListener {
        /**
         * Вызывается при обновлении статистики закачки или новой порции данных
         *
         * @param totalCount     - всего байт
         * @param totalDownloads - загрузили сколько байт
         */
        fun onProgress(totalCount: Long, totalDownloads: Long)

        /**
         * Вызывается при изменении состояния закачки
         *
         * @param state        - ожидание, закачка, пауза, ошибка, окончание
         * @param downloadData - ссылка на себя
         */
        fun onStateChanged(state: Int, downloadData: DownloadData)
    }

    /**
     * The states are 0 idle, 1 downloading, 2 paused, 3 failed and 4 finished.
     */
    companion object {
        private val STATE_IDLE = 0
        private var STATE_DOWNLOADING = 1
        private var STATE_PAUSED = 2
        private var STATE_FAILED = 3
        private var STATE_FINISHED = 4

        /**
         * One lazily built client is shared by all downloads and keeps up to 3 idle connections
         * alive for 4 minutes.
         */
        val okHttpClientDownload: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true)
                .connectionPool(ConnectionPool(3, 4, TimeUnit.MINUTES))
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()
        }

        fun createFile(destPath: String, useMp3Suffix: Boolean): File {
            // The mp3 suffix is added only when useMp3Suffix is set; a restricted path (one written
            // through the storage framework) is first downloaded into a cache file of that name.
            return if (useMp3Suffix || NeoFile.isRestrictedPath(destPath)) {
                NeoFile.createCacheFile(FileUtils.getFileName(destPath) + if (useMp3Suffix) ".mp3" else "")
            } else {
                File(destPath)
            }
        }

        val stateIdle: Int
            get() = STATE_IDLE

        /**
         * File a played stream is written to while it downloads; it becomes destCachePath once
         * complete. A track prepared alongside the playing one (withMark) gets its own file.
         */
        fun copyCachedVkFile(destCachePath: String, withMark: Boolean): File {
            val file = File(destCachePath + if (withMark) ".buffer2" else ".buffer")
            file.parentFile?.mkdirs()
            return file
        }

        val stateDownloading: Int
            get() = STATE_DOWNLOADING

        val statePaused: Int
            get() = STATE_PAUSED

        val stateFailed: Int
            get() = STATE_FAILED

        val stateFinished: Int
            get() = STATE_FINISHED
    }
}
