/*
 * Runs a caller's block only once write access to external storage is held, and asks the system
 * for that permission when it is missing. withWritePermission either runs the block at once or
 * stores it in pendingBlock and sends the request. The owning activity must forward its permission
 * results to handlePermissionResult, which runs the stored block on a grant or shows
 * PermissionDialog on a denial. Because the helper observes the activity's lifecycle, a waiting
 * block also runs on a later start if the permission is held by then, and it is dropped on
 * destroy.
 */
package air.stellio.player.Helpers

import air.stellio.player.AbsMainActivity
import air.stellio.player.Dialogs.PermissionDialog
import air.stellio.player.Utils.BackupUtils
import android.Manifest
import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class WritePermissionHelper(private val activity: AppCompatActivity) : LifecycleObserver {

    private var pendingBlock: (() -> Unit)? = null

    init {
        activity.lifecycle.addObserver(this)
    }

    fun withWritePermission(block: () -> Unit) {
        if (BackupUtils.hasWritePermission())
            block()
        else {
            // Only one block waits at a time, so a second call made before the result arrives
            // replaces the first.
            pendingBlock = block
            if (!isPermissionDialogShown())
                requestWritePermission()
        }
    }

    fun handlePermissionResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode != AbsMainActivity.writeStorageRequestCode)
            return
        // An empty grantResults gives null here, which counts as denied.
        when (grantResults.getOrNull(0).isGranted) {
            true -> runPendingBlock()
            false -> showPermissionDialog()
        }
    }

    private val Int?.isGranted: Boolean
        get() = this == PackageManager.PERMISSION_GRANTED

    private fun isPermissionDialogShown(): Boolean {
        return activity.supportFragmentManager.findFragmentByTag(
            PermissionDialog::class.java.simpleName
        ) != null
    }

    private fun showPermissionDialog() {
        if (!isPermissionDialogShown()) {
            val fragment = PermissionDialog.create(AbsMainActivity.writeStorageRequestCode)
            fragment.show(activity.supportFragmentManager, PermissionDialog::class.java.simpleName)
        }
    }

    private fun requestWritePermission() {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            AbsMainActivity.writeStorageRequestCode
        )
    }

    private fun runPendingBlock() {
        val block = pendingBlock
        block?.invoke()
        pendingBlock = null
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        if (BackupUtils.hasWritePermission()) {
            runPendingBlock()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        activity.lifecycle.removeObserver(this)
        pendingBlock = null
    }

}
