/*
 * Shows a setup screen for the Velbevio integration: onCreate inflates the layout, then sets
 * orientation, lightens the navigation bar and colours the description text. The close handler
 * finishes the activity, and the setup handler opens the external app by package id with fixed UTM
 * parameters.
 */
package io.velbevio

import air.stellio.player.Activities.BaseOrientationActivity
import air.stellio.player.R
import air.stellio.player.Utils.ExternalAppLauncher
import air.stellio.player.Utils.ViewUtils
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView

class VelbevioSetupActivity : BaseOrientationActivity() {

    companion object {
        /**
         * Built on first use and shared by all instances as the UTM values passed to the launcher.
         */
        private val utmParamMap: Map<String, String> by lazy {
            mapOf(
                "utm_source" to "stellio",
                "utm_medium" to "integration",
            )
        }
    }

    val needsNavigationPadding: Boolean = false

    private fun applyLightNavigationBar() {
        if (Build.VERSION.SDK_INT >= 26) {
            window.navigationBarColor = Color.WHITE
            // OR keeps the existing system UI flags and adds the light navigation bar flag, which
            // needs API 26.
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
    }

    private fun setPortraitOrientation() {
        // Only API 26 itself is left unspecified; every other version is locked to portrait.
        requestedOrientation = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    private fun setupViews() {
        setPortraitOrientation()
        applyLightNavigationBar()

        val textView = findViewById<TextView>(R.id.textDescription)
        ViewUtils.setColoredText(textView, R.string.velbevio, R.color.velbevio)
    }

    fun onCloseClicked(view: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_velbevio_setup)
        // Must follow setContentView, because findViewById in setupViews needs the inflated
        // layout.
        setupViews()
    }

    fun onSetupVelbevioClicked(view: View) {
        ExternalAppLauncher.launchApp(this, "io.velbevio", true, utmParamMap)
    }

}
