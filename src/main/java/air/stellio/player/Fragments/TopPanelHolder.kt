package air.stellio.player.Fragments

import air.stellio.player.R
import android.view.View
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView

/**
 * The header above a track list (album, playlist): its cover and title. Screens with richer
 * headers extend it with their own views.
 */
open class TopPanelHolder(val root: View) {
    val imageIcon: SimpleDraweeView? = root.findViewById(R.id.imageIcon)
    val textTitle: TextView? = root.findViewById(R.id.textTitle)
}
