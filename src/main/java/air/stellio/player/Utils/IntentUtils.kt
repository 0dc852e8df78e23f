package air.stellio.player.Utils

import air.stellio.player.Services.CommonReceiver

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.speech.RecognizerIntent
import android.text.TextUtils

object IntentUtils {
    fun createImagePickIntent(): Intent {
        val pickIntent: Intent

        if (Build.VERSION.SDK_INT == 19) {
            pickIntent =
                Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        } else {
            pickIntent = Intent(Intent.ACTION_GET_CONTENT)
            pickIntent.type = "image/*"
        }

        return pickIntent
    }

    fun openStoreOrSite(
        activity: Activity,
        appPackageName: String,
        siteUrl: String,
        enableTracking: Boolean,
        params: Map<String, String>?
    ) {
        val storeIntent = buildMarketIntent(appPackageName, enableTracking, params)

        try {
            activity.startActivity(storeIntent)
        } catch (e: ActivityNotFoundException) {
            // The fallback passes no params, so only enableTracking shapes the site URL.
            openUrl(activity, siteUrl, enableTracking)
        }
    }

    fun openUrl(
        activity: Activity,
        url: String,
        enableTracking: Boolean,
        params: Map<String, String>? = null
    ) {
        val processedUrl = when {
            params != null -> url.addReferralToUrl(params)
            enableTracking -> CommonReceiver.buildUrlWithReferrer(url)
            else -> url
        }

        // startActivitySafe shows a toast instead of throwing when nothing can open the link.
        activity.startActivitySafe(buildViewIntent(processedUrl))
    }

    fun openPlayStore(
        activity: Activity,
        appPackageName: String,
        enableTracking: Boolean,
        params: Map<String, String>? = null
    ) {
        openStoreOrSite(
            activity,
            appPackageName,
            buildPlayStoreUrl(appPackageName),
            enableTracking,
            params
        )
    }

    fun createSpeechRecognitionIntent(title: String): Intent {
        val voiceIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        voiceIntent.putExtra(
            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
        )

        // title becomes the prompt the recognizer shows to the user.
        voiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, title)
        return voiceIntent
    }

    private fun buildPlayStoreUrl(appId: String): String =
        "https://play.google.com/store/apps/details?id=$appId"

    private fun buildMarketIntent(
        appId: String,
        enableTracking: Boolean,
        params: Map<String, String>?
    ): Intent {
        val processedUrl = when {
            params != null -> "market://details?id=$appId".addReferralToUrl(params)
            enableTracking -> CommonReceiver.buildUrlWithReferrer("market://details?id=$appId")
            else -> "market://details?id=$appId"
        }

        return Intent(Intent.ACTION_VIEW, Uri.parse(processedUrl))
    }

    fun buildViewIntent(url: String): Intent {
        val linkToOpen = if (
            !TextUtils.isEmpty(url)
            && !url.contains("://")
        ) "http://$url" else url

        return Intent().apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse(linkToOpen)
        }
    }

    /**
     * Returns false when there is no PackageManager or when no activity matches under
     * MATCH_DEFAULT_ONLY.
     */
    fun canResolveIntent(context: Context, intent: Intent): Boolean =
        context.packageManager?.queryIntentActivities(
            intent,
            PackageManager.MATCH_DEFAULT_ONLY
        )?.size?.let {
            it > 0
        } ?: false
}
