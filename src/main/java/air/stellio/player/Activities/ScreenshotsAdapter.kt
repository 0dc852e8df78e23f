/*
 * Shows small screenshot thumbnails in a RecyclerView. Tapping one opens a full-screen viewer over
 * the large images, starting at the same index. The two lists must line up by index. The item
 * count comes from screenshotsBig, so screenshotsSmall must be at least as long to avoid an index
 * error.
 */
package air.stellio.player.Activities

import air.stellio.player.Utils.CoverUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.facebook.imagepipeline.common.ResizeOptions
import com.stfalcon.frescoimageviewer.ImageViewer

class ScreenshotsAdapter(
        val screenshotsBig: List<String>,
        private val itemLayoutId: Int,
        private val screenshotsSmall: List<String>,
        private val imageSize: ResizeOptions,
        private val padding: Int
) : RecyclerView.Adapter<ScreenshotViewHolder>() {
    override fun onBindViewHolder(holder: ScreenshotViewHolder, position: Int) {
        // Only the first item gets the leading padding. Other items reset it to 0, because a
        // recycled holder that once showed item 0 would otherwise keep the padding.
        if (position == 0) {
            holder.imageView.setPadding(
                    padding,
                    holder.imageView.paddingTop,
                    holder.imageView.paddingRight,
                    holder.imageView.paddingBottom
            )
        } else {
            holder.imageView.setPadding(
                    0,
                    holder.imageView.paddingTop,
                    holder.imageView.paddingRight,
                    holder.imageView.paddingBottom
            )
        }
        CoverUtils.displayImage(screenshotsSmall[position], holder.imageView, imageSize)

        // A new listener is set on each bind, so it captures the position bound this time rather
        // than a stale one from a recycled holder.
        holder.imageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val viewerBuilder = ImageViewer.Builder(holder.itemView.context, screenshotsBig)
                viewerBuilder.setStartPosition(position)
                viewerBuilder.show()
            }

        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScreenshotViewHolder =
            ScreenshotViewHolder(
                    LayoutInflater.from(parent.context).inflate(itemLayoutId, parent, false)
            )

    override fun getItemCount(): Int = screenshotsBig.size
}
