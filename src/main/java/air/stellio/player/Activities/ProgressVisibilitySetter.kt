/*
 * Shows or hides a row's progress bar; calling it as a function delegates to setProgressVisible,
 * and GONE frees its layout space.
 */
package air.stellio.player.Activities

import android.view.View

class ProgressVisibilitySetter(private val holder: StoreActivity.ViewHolder) : (Boolean) -> Unit {

    override fun invoke(visible: Boolean) {
        setProgressVisible(visible)
    }

    fun setProgressVisible(visible: Boolean) {
        holder.progressBar.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
