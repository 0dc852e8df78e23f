/*
 * A non-cancellable dialog shown after a permission is denied, configured by a request code that
 * is either the write-storage code or the read-phone code. For write storage, the platform's
 * rationale flag decides the flow. If no rationale should be shown, OK opens this app's system
 * settings, and on return a granted permission dismisses the dialog and runs onPermittedListener.
 * Otherwise OK dismisses, runs onConfirmListener and requests the permission again. No on the
 * write-storage dialog finishes the activity. For read phone, OK dismisses and runs
 * onConfirmListener.
 */
package air.stellio.player.Dialogs

import air.stellio.player.AbsMainActivity
import air.stellio.player.R
import air.stellio.player.Helpers.AppLogger

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ColorFilter
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Dialog when t user deny permission.
 * The result [onConfirmListener] if request for write external storage called or user press button confirm.
 * The result [onPermittedListener] if permission is granted after call permission checked
 */
class PermissionDialog : BaseColoredDialog(), View.OnClickListener {

    override val layoutResId: Int get() = R.layout.dialog_permission

    companion object Factory {
        /**
         * The request code is stored in arguments so it survives recreation; onViewCreated copies
         * it into the requestCode field.
         */
        fun create(requestCode: Int): PermissionDialog = PermissionDialog().apply {
            arguments = Bundle().apply {
                putInt("requestCode", requestCode)
            }
        }
    }

    /**
     * Neither listener is saved with the dialog; both are invoked null-safely, so after recreation
     * the calls simply do nothing.
     */
    private var onConfirmListener: (() -> Unit)? = null

    private var onPermittedListener: (() -> Unit)? = null
    /**
     * Stays 0 until onViewCreated reads the argument; onClick compares it against the two known
     * codes.
     */
    private var requestCode: Int = 0

    private lateinit var buttonOk: TextView
    private lateinit var buttonNo: TextView


    /**
     * Opens this app's details page in system settings; request code 547 is checked in
     * onActivityResult.
     */
    private fun openAppSettings() {
        val packageUri = Uri.parse("package:${requireContext().packageName}")
        val settingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
        settingsIntent.addCategory(Intent.CATEGORY_DEFAULT)
        startActivityForResult(settingsIntent, 547)
    }

    fun setOnConfirmListener(onConfirmListener: (() -> Unit)?) {
        this.onConfirmListener = onConfirmListener
    }

    /**
     * Returns the dialog itself through apply so calls can be chained, unlike
     * setOnConfirmListener, which returns Unit.
     */
    fun setOnPermittedListener(onPermittedListener: () -> Unit) = apply {
        this.onPermittedListener = onPermittedListener
    }

    /**
     * If No is pressed while [requestCode] is [AbsMainActivity.writeStorageRequestCode],
     * the activity is finished
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonNo -> {
                dismiss()
                if (requestCode == AbsMainActivity.writeStorageRequestCode) {
                    absMainActivity.finish()
                } else if (requestCode == AbsMainActivity.readPhoneRequestCode) {

                }
            }
            R.id.buttonOk -> {
                if (requestCode == AbsMainActivity.writeStorageRequestCode) {
                    // With no rationale to show, OK leads to app settings, matching the "settings"
                    // label set in onViewCreated; otherwise the permission is requested again
                    // through the activity.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        openAppSettings()
                    } else {
                        dismiss()
                        onConfirmListener?.invoke()
                        // The outcome goes to the activity's permission callback, not to this
                        // dialog, which has already been dismissed.
                        ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                AbsMainActivity.writeStorageRequestCode)
                    }
                } else if (requestCode == AbsMainActivity.readPhoneRequestCode) {
                    dismiss()
                    onConfirmListener?.invoke()
                }
            }
            else -> {
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On returning from settings, only a granted permission closes the dialog; if it is still
        // denied, the dialog stays so the user can choose again.
        if (requestCode == 547) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                AppLogger.logDebug("permission: on activity result in dialog !")
                dismiss()
                onPermittedListener?.invoke()
            }
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = super.onViewCreated(view, savedInstanceState).also {
        // With neither back nor an outside touch able to close it, the user must press OK or No.
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)

        buttonOk = view.findViewById(R.id.buttonOk)
        buttonOk.setOnClickListener(this)

        buttonNo = view.findViewById(R.id.buttonNo)
        buttonNo.setOnClickListener(this)

        requestCode = arguments!!.getInt("requestCode")
        val subTitle: TextView = view.findViewById(R.id.textSubTitle)

        // The subtitle and OK label mirror the branch onClick will take, because both read the
        // same rationale flag.
        if (requestCode == AbsMainActivity.writeStorageRequestCode) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                subTitle.setText(R.string.permission_text_write_after_dont_show)
                buttonOk.setText(R.string.settings)
            } else {
                subTitle.setText(R.string.permission_text_write)
            }
        } else if (requestCode == AbsMainActivity.readPhoneRequestCode) {
            subTitle.setText(R.string.permission_read_phone)
        }
    }

    /**
     * Unlike NewPlaylistDialog, both buttons get the filter, and only when the inherited
     * rightButtonColored is set.
     */
    override fun onColorFilterChanged(colorFilter: ColorFilter?) = super.onColorFilterChanged(colorFilter).also {
        if (rightButtonColored) {
            buttonNo.background.setColorFilter(colorFilter)
            buttonOk.background.setColorFilter(colorFilter)
        }
    }
}
