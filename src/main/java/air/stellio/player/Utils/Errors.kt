/*
 * Turns failures into text for the user. toErrorMessage maps HTTP, host and timeout exceptions to
 * a server message or string resource, toastErrorHandler shows that text as a short toast, and
 * logError records the throwable to Crashlytics. describeErrorCode turns the audio engine's
 * numeric error codes for a track into a message. Both message methods always return non-null text
 * and fall back to the unknown-error string.
 */
package air.stellio.player.Utils

import air.stellio.player.App
import air.stellio.player.Apis.StellioApi
import air.stellio.player.Datas.main.UrlData
import air.stellio.player.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import retrofit2.HttpException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

object Errors {

    private var defaultErrorMessage = "Internal server error. Sorry for our curve hands :("

    /**
     * Created on first access and then reused, so every caller shares one lambda.
     */
    private val toastErrorHandlerLazy: Lazy<((throwable: Throwable) -> Unit)> = lazy {
        { throwable: Throwable ->
            ToastManager.showShortMessage(toErrorMessage(throwable))
        }
    }
    val toastErrorHandler by toastErrorHandlerLazy

    fun toErrorMessage(e: Throwable): String {
        val result = when (e) {
            is HttpException -> {
                try {
                    // Prefers the server's error body text; if there is no body or reading it
                    // fails, the exception's own message is used.
                    e.response()?.errorBody()?.string() ?: e.message
                } catch (ioException: IOException) {
                    e.message
                }
            }
            is UnknownHostException -> ResourcesHelper.getString(R.string.check_internet)
            is SocketTimeoutException, is TimeoutException ->
                ResourcesHelper.getString(R.string.error_timeout)
            else -> {
                // Messages that mention the license URL are replaced by the fixed default text
                // instead of being shown.
                if (e.message?.contains(StellioApi.licenseUrl) == true) {
                    defaultErrorMessage
                } else {
                    if (e.message?.contains("path must not be null") == true) {
                        // This one message is also reported before it is returned unchanged.
                        e.reportOrPrint()
                    }
                    e.message
                }
            }
        }
        // A null message from any branch ends up as the unknown-error string.
        return result ?: ResourcesHelper.getString(R.string.error_unknown)
    }

    fun logError(throwable: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }

    fun describeErrorCode(urlData: UrlData<*>, errorCode: Int): String {
        // -1 means no resource was chosen; any branch that sets a resource id wins over errorText
        // at the return.
        var errorCodeStr = -1
        var errorText: String? = "Invalid position"
        // Maps native player error codes to a readable message or a string resource
        when (errorCode) {
            1 -> {
                errorText = null
                errorCodeStr = R.string.error_memory_unavailable
            }
            2 -> {
                errorText = null
                // isNetworkConnected may return null, and `!= true` treats null like no
                // connection, so a remote track then gets the check-internet message.
                errorCodeStr = if (urlData.isRemote && MediaUtils.isNetworkConnected() != true) {
                    R.string.check_internet
                } else {
                    R.string.error_couldnt_play_the_track
                }
            }
            3 -> errorText = "Can't find a free/valid driver"
            4 -> errorText = "The sample buffer was lost"
            5 -> errorText = "Unsupported sample format"
            // Codes 6 and 7 keep the default text, giving "6 Invalid position".
            6, 7 -> {
            }
            8 -> {
                // Calls App.initBass on the application instance as a side effect before the
                // message is returned.
                App.initBass(App.instance)
                errorText = "Init has not been successfully called"
            }
            9 -> errorText = "Start has not been successfully called"
            10 -> errorText = "SSL/HTTPS support isn't available"
            14 -> errorText = "Already initialized/paused/whatever"
            18 -> errorText = "Can't get a free channel"
            19 -> errorText = "An illegal type was specified"
            20 -> {
                // On a remote track an illegal parameter is shown as could-not-play; local tracks
                // keep the raw text.
                if (urlData.isRemote) {
                    errorText = null
                    errorCodeStr = R.string.error_couldnt_play_the_track
                } else {
                    errorText = "An illegal parameter was specified"
                }
            }
            21 -> errorText = "No 3D support"
            22 -> errorText = "No EAX support"
            23 -> errorText = "Illegal device number"
            24 -> errorText = "Not playing"
            25 -> errorText = "Illegal sample rate"
            27 -> errorText = "The stream is not a file stream"
            29 -> errorText = "No hardware voices available"
            31 -> errorText = "The MOD music has no sequence data"
            32 -> errorText = "No internet connection could be opened"
            33 -> errorText = "Couldn't create the file"
            34 -> errorText = "Effects are not available"
            37 -> errorText = "Requested data is not available"
            38 -> errorText = "The channel is a \"decoding channel\""
            39 -> errorText = "A sufficient DirectX version is not installed"
            40 -> {
                errorText = null
                errorCodeStr = R.string.error_timeout
            }
            41 -> {
                errorText = null
                errorCodeStr = R.string.error_audio_unsupported_format
            }
            42 -> errorText = "Unavailable speaker"
            43 -> errorText = "Invalid BASS version (used by add-ons)"
            44 -> errorText = "Codec is not available/supported"
            45 -> errorText = "The channel/file has ended"
            46 -> errorText = "The device is busy"
            else -> {
                errorText = null
                errorCodeStr = R.string.error_unknown
            }
        }
        // Example: code 3 gives "3 Can't find a free/valid driver", while code 41 returns the
        // unsupported-format string resource.
        return if (errorCodeStr != -1) ResourcesHelper.getString(errorCodeStr) else "$errorCode $errorText"
    }
}
