/*
 * Watches for newly added audio in the background and notifies the user about it.
 * startCheckMediaWork schedules a unique periodic job that is also triggered by changes under the
 * external audio content URI. Each run of doWork does nothing while the playing service is alive.
 * Otherwise scanMediaChanges checks its preconditions, rescans, and counts tracks added since the
 * last stored scan time. When that count is positive, loadCoverAndNotify decodes a cover
 * asynchronously through the Fresco pipeline and then posts the notification.
 */
package air.stellio.player.Helpers

import air.stellio.player.AbsMainActivity
import air.stellio.player.App
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.Tasks.MediaScanner
import air.stellio.player.Utils.CoverUtils
import air.stellio.player.Utils.FileUtils
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.getColorCompat
import air.stellio.player.hasWritePermission
import air.stellio.player.Services.PlayingService

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder

import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class CheckMediaChangeWorker(context: Context, workerParams: WorkerParameters) :
  Worker(context, workerParams) {
  /**
   * Failure output carries only the "error" key, while success output carries "amount", "cover"
   * and "info". A scan that finds zero new tracks still succeeds, but posts no notification.
   */
  override fun doWork(): ListenableWorker.Result {
    AppLogger.logDebug("worker: doWork is called! isMediaStoreUpdated = ${applicationContext.isMediaStoreUpdated()}" +
      " isRunning = ${MediaScanner.isScanning}")

    fun errorResult(errorText: String?): ListenableWorker.Result {
      return ListenableWorker.Result.failure(Data.Builder().putString("error", errorText).build())
    }
    fun successResult(amount: Int, cover: String?, info: String?): ListenableWorker.Result {
      return ListenableWorker.Result.success(Data.Builder().putInt("amount", amount).putString("cover", cover)
        .putString("info", info).build())
    }

    return try {
      if (PlayingService.isRunning()) {
        errorResult("PlayingService is alive")
      } else {
        val result = scanMediaChanges(applicationContext)
        AppLogger.logDebug("worker: work is done in Worker, result = $result")
        // Destructuring follows ResultData's declaration order (amount, info, cover), not the
        // order the values are passed to successResult.
        val (amount, info, cover) = result
        if (amount > 0) {
          loadCoverAndNotify(cover, amount, info, applicationContext)
        }
        successResult(amount, cover, info)
      }
    } catch (error: IllegalStateException) {
      AppLogger.logDebug("worker: failed to execute, ${error.message}")
      errorResult(error.message)
    }
  }

  /**
   * amount is the number of tracks newer than the last scan time. info joins up to three file
   * names with ", ". cover stays null when none of the visited rows yields a cover path.
   */
  data class ResultData(val amount: Int, val info: String, val cover: String?)

  companion object {
    /**
     * Returns 0 when the key is missing, so the later DATE_ADDED filter matches every track.
     */
    fun getLastScanTime(): Long {
      val prefs = App.pref
      return prefs.getLong(AbsMainActivity.oldScanTimeKey, 0)
    }

    /**
     * Checks write permission, media store update, mounted storage and no running scan, in that
     * order. The first check that fails throws with its own message. The timestamp is read before
     * the scan runs.
     */
    fun scanMediaChanges(applicationContext: Context): ResultData {
      val hasWritePerm = applicationContext.hasWritePermission()
      if (!hasWritePerm) {
        throw IllegalStateException("Don't have write permission")
      }

      val updated = applicationContext.isMediaStoreUpdated()
      if (!updated) {
        throw IllegalStateException("Media storage is not updated")
      }

      val mounted = FileUtils.isStorageMounted()
      if (!mounted) {
        throw IllegalStateException("Memory is not available")
      }

      val isRunning = MediaScanner.isScanning
      if (isRunning) {
        throw IllegalStateException("Already running")
      }
      AppLogger.logDebug("worker: start scanning")
      val timestamp = getLastScanTime()
      App.mediaScanCallback.updateMediaScannerPercent(0)
      playlistDB.clearCoverFlags()
      val mediaScanner = MediaScanner(false)
      mediaScanner.runScanSafely()

      // This extra full-table query exists only to log the total row count; the cursor is closed
      // immediately by use.
      AppLogger.logDebug("worker: start querying covers. all tracks count = ${
        playlistDB.db.query("alltracks", null, null, null, null, null, null).use { it.count }
      }")
      // The timestamp is bound as a string argument. Rows are sorted newest first, so the cover
      // and the listed names come from the most recently added tracks.
      playlistDB.db.query(
        "alltracks",
        arrayOf(
          MediaStore.Audio.AudioColumns.DATA,
          MediaStore.Audio.AudioColumns.ALBUM,
          MediaStore.Audio.AudioColumns.ARTIST,
          MediaStore.Audio.AudioColumns.TITLE
        ),
        MediaStore.Audio.Media.DATE_ADDED + " > ?",
        arrayOf("$timestamp"),
        null,
        null,
        MediaStore.Audio.Media.DATE_ADDED + " desc"
      ).use {
        val amount = it.count
        var cover: String? = null
        var info = ""
        var counter = 0
        // A cover is looked up on each row until one is non-empty, and names are appended while
        // fewer than three are listed and info is under 200 characters. Example with rows A (no
        // cover), B, C, D: A gives info "A"; B supplies the cover, giving "A, B"; C gives "A, B,
        // C"; D breaks. amount is the cursor count regardless of where the loop stops.
        if (it.moveToFirst()) {
          do {
            val path = it.getString(0)
            val album = it.getString(1)
            val artist = it.getString(2)
            val title = it.getString(3)
            if (cover.isNullOrEmpty()) {
              cover = CoverUtils.getCoverPath(artist, title, album, path, 1)
            } else if (counter >= 3) break
            if (counter < 3 && info.length < 200) {
              if (info.isNotEmpty()) info += ", "
              info += FileUtils.getFileName(path)
              counter++
            }
          } while (it.moveToNext())
        }
        AppLogger.logDebug("worker: finish querying covers amount = $amount, info = $info")
        return ResultData(amount, info, cover)
      }
    }

    /**
     * Nothing is scheduled without write permission. With KEEP, an already scheduled job under the
     * same unique name is left as it is. The job repeats every 15 minutes with a 10-minute flex
     * window, and the URI trigger also fires for descendant URIs.
     */
    fun startCheckMediaWork(context: Context) {
      AppLogger.logDebug("worker: startCheckMediaWork is called. hasWritePerm = ${context.hasWritePermission()}")
      val workManager = WorkManager.getInstance(context)
      if (context.hasWritePermission()) {
        val constraints = Constraints.Builder()
          .addContentUriTrigger(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true)
          .build()
        val request = PeriodicWorkRequest.Builder(CheckMediaChangeWorker::class.java, 15, TimeUnit.MINUTES, 10,
          TimeUnit.MINUTES)
          .addTag("media_observer")
          .setConstraints(constraints)
          .build()
        workManager.enqueueUniquePeriodicWork("media_observer",
          ExistingPeriodicWorkPolicy.KEEP, request)
      }
    }

    /**
     * An empty cover notifies at once without an image. Otherwise the image is decoded at the
     * screen cover size, and both success (possibly with a null bitmap) and failure end in a
     * notification. This is asynchronous, so doWork may return before the notification appears.
     */
    fun loadCoverAndNotify(cover: String?, amount: Int, info: String?, context: Context) {
      if (cover.isNullOrEmpty()) {
        showNewMediaNotification(context, null, amount, info)
      } else {
        val request = ImageRequestBuilder
          .newBuilderWithSource(Uri.parse(cover))
          .setResizeOptions(ResizeOptions.forSquareSize(CoverUtils.getScreenCoverSize()))
          .build()
        Fresco.getImagePipeline().fetchDecodedImage(request, null)
          .subscribe(object : BaseBitmapDataSubscriber() {
            override fun onNewResultImpl(bitmap: Bitmap?) {
              showNewMediaNotification(context, bitmap, amount, info)
            }

            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
              showNewMediaNotification(context, null, amount, info)
            }
          }, DirectExecutor)
      }
    }

    /**
     * Uses the same unique name that startCheckMediaWork enqueues under.
     */
    fun cancelCheckWork(context: Context) {
      WorkManager.getInstance(context).cancelUniqueWork("media_observer")
    }

    /**
     * On Android O and later, a low-importance channel without lights, vibration or sound is
     * created on each call. Re-creating a channel that already exists is permitted by the
     * platform.
     */
    fun showNewMediaNotification(context: Context, bitmap: Bitmap?, amount: Int, info: String?) {
      val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      val notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val name = ResourcesHelper.getString(R.string.download_manager)
        val notificationChannel = NotificationChannel(
          "channel.download",
          name, NotificationManager.IMPORTANCE_LOW
        )
        notificationChannel.enableLights(false)
        notificationChannel.enableVibration(false)
        notificationManager.createNotificationChannel(notificationChannel)
        Notification.Builder(context, notificationChannel.id).apply {
          setSound(null)
        }
      } else {
        Notification.Builder(context)
      }
      notificationBuilder.apply {
        setOngoing(false)
        setContentTitle("$amount were added to your library")
        setContentText(info)
        setLargeIcon(bitmap)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          setColor(context.getColorCompat(R.color.accent_jfrost))
        }
        setSmallIcon(R.drawable.icon_stellio_settings)
        setAutoCancel(true)
        // Request code 11 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and updates its
        // extras. Tapping opens MainActivity with the recently-added play action.
        setContentIntent(
          PendingIntent.getActivity(
            context, 11,
            Intent(context, MainActivity::class.java).apply {
              action = "air.stellio.player.action.play_recently_added"
            },
            PendingIntent.FLAG_UPDATE_CURRENT
          )
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          setVisibility(Notification.VISIBILITY_PUBLIC)
        }
      }
      // The fixed id makes each new notification replace the previous one instead of stacking.
      notificationManager.notify(29481, notificationBuilder.notification)
    }

    // Runs image pipeline callbacks on the thread that delivers them
    private object DirectExecutor : Executor {
      override fun execute(r: Runnable) {
        r.run()
      }
    }
  }
}
