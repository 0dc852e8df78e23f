/*
 * Collects media helpers: clock-style formatting of second counts, network and call checks,
 * reading the device identifier, and marking a local track as the phone ringtone. To set the
 * ringtone, setAsRingtone wraps SetRingtoneTask in a Completable chained through io(). The task
 * finds or creates a MediaStore row for the track and hands its uri to RingtoneManager.
 * findAudioId locates the row, first by file path and then by artist and title checked against the
 * track length. RingtoneToastTask reports success, and Errors.toastErrorHandler receives any
 * failure.
 */
package air.stellio.player.Utils

import air.stellio.player.App
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.R
import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.telephony.TelephonyManager
import androidx.core.app.ActivityCompat
import io.reactivex.Completable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.io.File

object MediaUtils {

    /**
     * Matches the track by artist and title, and returns the _ID of the first matching row only
     * when that row's DURATION, converted from milliseconds to whole seconds, equals audio.length
     * (215400 ms gives 215). Returns null otherwise, and throws when the resolver is null.
     */
    @SuppressLint("Recycle")
    private fun findIdByMeta(context: Context, audio: LocalAudio): Int? {
        val resolver = context.contentResolver
        if (resolver == null) {
            throw NullPointerException("content resolver is null")
        } else {
            val columns = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DURATION)
            val where = MediaStore.Audio.Media.ARTIST + " == ? AND " + MediaStore.Audio.Media.TITLE + " == ?"
            val args = arrayOf(audio.artist, audio.title)
            val cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, where, args, null)
            cursor?.use {
                // Only the first matching row is compared, so a later row with the same tags and
                // the right length is never returned.
                if (it.moveToFirst() && (it.getLong(1) / 1000).toInt() == audio.length) {
                    return it.getInt(0)
                }
            }
            return null
        }
    }

    /**
     * Matches the row whose DATA column equals the track url exactly, and returns the first _ID or
     * null.
     */
    @SuppressLint("Recycle")
    private fun findIdByPath(context: Context, audio: LocalAudio): Int? {
        val resolver = context.contentResolver
        if (resolver == null) {
            throw NullPointerException("content resolver is null")
        } else {
            val columns = arrayOf(MediaStore.Audio.Media._ID)
            val where = MediaStore.Audio.Media.DATA + " == ?"
            val args = arrayOf(audio.getUrl())
            val cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, where, args, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    return it.getInt(0)
                }
            }
            return null
        }
    }

    // duration in seconds
    fun formatSeconds(duration: Int): String {
        // Produces m:ss or h:mm:ss, with minutes and seconds always zero-padded and hours left
        // unpadded: 65 gives "01:05" and 3725 gives "1:02:05".
        val builder = StringBuilder()
        val hours = duration / 3600
        val minutes = duration % 3600 / 60
        val seconds = duration % 60

        if (hours > 0) {
            builder.append(hours).append(":")
        }

        if (minutes < 10) {
            builder.append("0")
        }
        builder.append(minutes).append(":")

        if (seconds < 10) {
            builder.append("0")
        }
        builder.append(seconds)

        return builder.toString()
    }

    fun isWifiConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo
        // Wi-Fi counts only when an active network exists, is of Wi-Fi type and reports itself
        // connected.
        return networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected
    }

    // duration in seconds
    // shortSign: hours only when non-zero, seconds appended
    fun formatDuration(duration: Long, shortSign: Boolean): String {
        // With shortSign true the output matches formatSeconds (65 gives "01:05"). With false,
        // hours are always written and seconds are dropped, so 65 gives "0:01" and 3725 gives
        // "1:02".
        val builder = StringBuilder()
        val hours = duration / 3600
        val minutes = duration % 3600 / 60
        val seconds = duration % 60

        if (hours > 0 || !shortSign) {
            builder.append(hours).append(":")
        }

        if (minutes < 10) {
            builder.append("0")
        }
        builder.append(minutes)

        if (shortSign) {
            builder.append(":")

            if (seconds < 10) {
                builder.append("0")
            }
            builder.append(seconds)
        }

        return builder.toString()
    }

    fun isInCall(context: Context): Boolean {
        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Both ringing and off-hook differ from idle, so both count as in a call.
        return manager.callState != TelephonyManager.CALL_STATE_IDLE
    }

    fun findAudioId(context: Context, localAudio: LocalAudio): Int? {
        // The metadata lookup runs only when the path lookup returns null.
        return findIdByPath(context, localAudio) ?: findIdByMeta(context, localAudio)
    }

    @SuppressLint("CheckResult", "Recycle")
    fun setAsRingtone(localAudio: LocalAudio, context: Context = App.instance) {
        // Success shows the ringtone toast; any exception thrown by the task goes to the error
        // toast handler.
        Completable
                .fromAction(SetRingtoneTask(context, localAudio))
                .io()
                .subscribe(RingtoneToastTask, Consumer { Errors.toastErrorHandler(it) })
    }

    /**
     * Returns false when there is no active network.
     */
    fun isNetworkConnected() = (App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected
            ?: false

    fun getDeviceImei(c: Context): String {
        // Starts empty, so API Q and above, a missing READ_PHONE_STATE permission, or an exception
        // from the telephony call all return an empty string.
        var deviceUniqueIdentifier: String? = ""
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ActivityCompat.checkSelfPermission(c, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                val manager = App.instance.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                deviceUniqueIdentifier = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    manager.imei
                } else {
                    manager.deviceId
                }
            } catch (ignored: Exception) {
            }
        }

        return deviceUniqueIdentifier.orEmpty()
    }

    /**
     * Tries three ways in turn to get a MediaStore uri flagged as a ringtone, then installs that
     * uri as the default ringtone.
     */
    private class SetRingtoneTask(private val context: Context, private val audio: LocalAudio) : Action {
        override fun run() {
            val resolver = context.contentResolver
                    ?: throw NullPointerException("content resolver is null")

            val cv = ContentValues()
            cv.put(MediaStore.Audio.Media.IS_RINGTONE, true)
            cv.put(MediaStore.Audio.Media.IS_MUSIC, false)

            // The generic external collection uri is treated as no match, so this first update
            // only ever targets a uri other than the whole collection.
            var uri = MediaStore.Audio.Media.getContentUriForPath(audio.getUrl())?.let { if (it == MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) null else it }
            // result holds the number of updated rows; 0 moves on to the next attempt.
            var result = if (uri == null) 0 else resolver.update(uri, cv, null, null)

            if (result == 0) {
                // The second attempt addresses the row by its _ID appended to the external content
                // uri.
                findAudioId(context, audio)?.let { uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, it.toString()) }
                result = uri?.let { resolver.update(it, cv, null, null) } ?: 0
            }

            // The last resort inserts a new row that holds the ringtone flags plus the track
            // metadata, with the duration stored in milliseconds (215 s becomes 215000).
            if (result == 0) {
                cv.put(MediaStore.Audio.Media.DATA, audio.getUrl())
                cv.put(MediaStore.Audio.Media.TITLE, audio.title)
                cv.put(MediaStore.Audio.Media.SIZE, File(audio.getUrl()).length())
                cv.put(MediaStore.Audio.Media.MIME_TYPE, "audio/*")
                cv.put(MediaStore.Audio.Media.ARTIST, audio.artist)
                cv.put(MediaStore.Audio.Media.DURATION, audio.length * 1000L)
                cv.put(MediaStore.Audio.Media.ALBUM, audio.album)
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv)
            }

            // A null uri (for example a failed insert) makes the Completable fail, so the error
            // handler runs instead of the success toast.
            if (uri == null) {
                throw NullPointerException("uri is null")
            }

            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri)
        }
    }

    /**
     * Runs on completion and shows the long "set as ringtone" message.
     */
    private object RingtoneToastTask : Action {
        override fun run() {
            ToastManager.showLong(R.string.was_set_as_ringtone)
        }
    }
}
