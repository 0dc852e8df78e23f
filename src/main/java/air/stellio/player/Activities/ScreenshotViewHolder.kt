/*
 * Caches the screenshot image view, so each bind uses it without another lookup.
 */
package air.stellio.player.Activities

import air.stellio.player.R
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView

class ScreenshotViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val imageView: SimpleDraweeView = view.findViewById(R.id.simpleDraweeView)
}
