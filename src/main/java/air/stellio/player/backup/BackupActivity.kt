/*
 * Screen that offers to restore an existing backup and lets the user pick which kinds of data to
 * bring back. Once storage write permission is held, onCreate reads the backup's modification
 * time, shows it in the title and wires each checkbox to the shared componentBuilder; if there is
 * no backup time, the screen closes straight away. Import builds a BackupComponentProvider from
 * those choices, restores everything, turns backups on and hands the provider to App, while cancel
 * clears the backup state. Both paths then close this screen and start MainActivity.
 */
package air.stellio.player.backup

import air.stellio.player.App
import air.stellio.player.Helpers.WritePermissionHelper
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.Utils.TimeUtils
import air.stellio.player.backup.BackupComponentProvider.RestoreType
import air.stellio.player.backup.utils.BackupFilesCore
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class BackupActivity : AppCompatActivity() {

    companion object IntentFactory {
        operator fun invoke(context: Context) =
            Intent(context, BackupActivity::class.java)
    }

    /**
     * Collects the checkbox choices; a type whose box is never toggled stays unset, and the
     * builder treats unset types as enabled.
     */
    private val componentBuilder = BackupComponentProvider.Builder(this)
    private lateinit var writePermissionHelper: WritePermissionHelper

    private fun finishBackup() {
        App.clearBackupState()
        finish()
        openMainActivity()
    }

    private fun bindCheckbox(id: Int, type: RestoreType) {
        findViewById<CheckBox>(id).setOnCheckedChangeListener { _, z ->
            componentBuilder.setEnabled(type, z)
        }
    }

    private fun setTimestampTitle(timestamp: Long) {
        val time = TimeUtils.format(timestamp, "dd.MM.yyyy")
        setTitleText(time)
    }

    private fun setTitleText(timestamp: String) {
        val textTitle = findViewById<TextView>(R.id.textTitle)

        val defaultText = textTitle.text.toString()
        // The title's text from the layout acts as the format template, so its placeholder
        // receives the date formatted as dd.MM.yyyy.
        val formattedText = String.format(defaultText, timestamp)
        val spannableText: CharSequence
        if (formattedText.isNotEmpty()) {
            val description = formattedText
            val highlightColor = ContextCompat.getColor(this, R.color.activity_backup_time)
            // The colour covers the first occurrence of the date in the formatted title, from its
            // first character up to but not including end.
            val start = description.indexOf(timestamp)
            val end = start + timestamp.length


            spannableText = SpannableString(description).apply {
                setSpan(
                    ForegroundColorSpan(highlightColor),
                    start,
                    end,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
        } else spannableText = formattedText

        textTitle.text = spannableText
    }


    private fun bindCheckboxes() {
        bindCheckbox(R.id.checkPlaylist, RestoreType.PLAYLIST)
        bindCheckbox(R.id.checkEqualizer, RestoreType.EQUALIZER)
        bindCheckbox(R.id.checkCover, RestoreType.COVER)
        bindCheckbox(R.id.checkLyrics, RestoreType.LYRICS)
        bindCheckbox(R.id.checkLicense, RestoreType.LICENSE)
        bindCheckbox(R.id.checkVk, RestoreType.VK)
        bindCheckbox(R.id.checkSettings, RestoreType.SETTINGS)
    }

    private fun applyLightNavigationBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.navigationBarColor = Color.WHITE
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
    }

    private fun lockOrientation() {
        requestedOrientation = when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.O -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    private fun openMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
    }

    fun onCancelClicked(view: View) = finishBackup()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here so that its lifecycle observer is registered before ON_START reaches the
        // activity.
        writePermissionHelper = WritePermissionHelper(this)
        lockOrientation()
        applyLightNavigationBar()
        // Runs now if permission is already held; otherwise it waits for the permission result or
        // a later start, and until then no layout is set.
        writePermissionHelper.withWritePermission {
            val timestamp = (BackupFilesCore.getModifiedTime())

            // A null time means there is no backup to offer, so the screen closes instead of
            // showing an empty title.
            timestamp ?: run {
                finishBackup()
                return@withWritePermission
            }

            setContentView(R.layout.activity_backup)
            setTimestampTitle(timestamp)
            bindCheckboxes()
        }
    }

    fun onImportClicked(view: View) {
        val provider = componentBuilder.build()
        // Restoring happens before the backup flag is switched on in preferences and before the
        // provider is handed to App.
        provider.restoreAll()
        BackupComponentProvider.enableAndNotify()
        App.setBackupProvider(provider)
        finish()
        openMainActivity()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The helper ignores results for any other request code.
        writePermissionHelper.handlePermissionResult(requestCode, permissions, grantResults)
    }
}
