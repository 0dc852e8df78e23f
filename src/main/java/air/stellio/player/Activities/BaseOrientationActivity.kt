/*
 * Base activity that, before the framework's onCreate, can lock the screen orientation from
 * preferences and, after it, applies the language chosen in preferences. The work is done in the
 * companion helper, which also takes activities that do not extend this class. applyOrientation
 * reads the "disable_auto_rotate" flag together with a stored rotation, and applyLanguage replaces
 * both the default locale and the activity's resource configuration.
 */
package air.stellio.player.Activities

import air.stellio.player.App
import air.stellio.player.Fragments.PrefFragment
import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import java.util.Locale

abstract class BaseOrientationActivity : AppCompatActivity() {
    private val allowOrientationChange = true

    val isDestroyedOrFinishing: Boolean
        get() = isDestroyed || isFinishing


    override fun onCreate(savedInstanceState: Bundle?) {
        if (isOrientationChangeAllowed()) {
            OrientationHelper.applyOrientation(this)
        }
        super.onCreate(savedInstanceState)

        applyLocale()
    }

    /**
     * Answers from the lifecycle state, so it turns true only once the lifecycle reaches
     * DESTROYED. isDestroyedOrFinishing and the cover subscribers in CoverBackgroundActivity read
     * this result.
     */
    override fun isDestroyed() =
            lifecycle.currentState == Lifecycle.State.DESTROYED

    fun applyLocale() {
        OrientationHelper.applyLanguage(this)
    }

    open fun isOrientationChangeAllowed() = this.allowOrientationChange

    companion object OrientationHelper {

        /**
         * With allowChange true and the flag set, the current display rotation is stored. Later
         * calls with the default false reuse that stored value. On API 26 exactly, the method
         * returns without touching the orientation.
         */
        fun applyOrientation(activity: Activity?, allowChange: Boolean = false) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                return
            }

            if (activity == null) return

            val disable = App.pref.getBoolean("disable_auto_rotate", false)

            val rotationSaved: Int?

            if (allowChange && disable) {
                rotationSaved = activity.windowManager.defaultDisplay.rotation
                App.pref.edit()
                        .putInt("rotation_disable_auto_rotate", rotationSaved)
                        .apply()
            } else {
                rotationSaved = null
            }

            // Locks the orientation to the saved display rotation
            activity.requestedOrientation = when {
                !disable -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                else -> when (rotationSaved ?: App.pref.getInt("rotation_disable_auto_rotate", 0)) {
                    1 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    2 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    3 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
        }

        fun applyLanguage(activity: Activity) {
            val locale = Locale(PrefFragment.getLanguage())
            Locale.setDefault(locale)
            // A fresh Configuration holds only the locale, and updateConfiguration merges it into
            // the current resources. Locale.setDefault also changes the JVM-wide default used by
            // formatting.
            val config = Configuration()
            config.locale = locale
            activity.resources.updateConfiguration(config, null)
        }
    }
}
