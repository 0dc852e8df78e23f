/*
 * Click listener that shows the disable_touch_progress_cause_stream string as a short toast on
 * every click.
 */
package air.stellio.player.Fragments

import air.stellio.player.R
import air.stellio.player.Utils.ToastManager
import android.view.View

internal object StreamTouchHintClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        ToastManager.showShort(R.string.disable_touch_progress_cause_stream)
    }
}
