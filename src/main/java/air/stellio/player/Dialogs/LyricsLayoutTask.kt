/*
 * Runs after the lyrics text has been laid out. It reads the text's full height, shrinks the view
 * to a collapsed height and, when the text is taller than that, makes the root toggle between
 * collapsed and full height. The inner listeners use the two heights captured in run and keep the
 * expanded state in the root's Boolean tag.
 */
package air.stellio.player.Dialogs

import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ViewUtils

import android.annotation.SuppressLint
import android.view.View
import android.widget.EditText
import android.widget.ImageView

internal class LyricsLayoutTask(
    private val dialog: LyricsDialog,
    private val textLyrics: EditText,
    private val viewBackground: View?,
    private val root: View,
    private val imageArrow: ImageView,
    private val textLyricsShadow: View,
    private val isSaveHidden: Boolean,
    private val imageSave: ImageView
) : Runnable {
    @SuppressLint("ClickableViewAccessibility")
    override fun run() {
        if (dialog.isInvalid) {
            return
        }

        // This is read before setViewSize shrinks the view, so it is the height the text had after
        // its own layout.
        val height = textLyrics.height
        // For example, a 100px attribute plus a 20px background drawable gives 120, so text
        // measuring 90 fits and gets no toggle, while text measuring 300 can expand to 300.
        val collapsedHeight = ResourcesHelper.getDimensionPixelSizeFromAttr(
            R.attr.dialog_lyrics_item_height,
            dialog.requireActivity()
        ) +
                if (viewBackground != null) {
                    viewBackground.background.intrinsicHeight
                } else {
                    0
                }
        ViewUtils.setViewSize(textLyrics, -1, collapsedHeight)
        with(root) {
            visibility = View.VISIBLE
            // Text that already fits needs no arrow, shadow or expand handling, so the save icon
            // is shown at once unless it is hidden.
            if (height < collapsedHeight) {
                imageArrow.visibility = View.GONE
                textLyricsShadow.visibility = View.GONE
                if (!isSaveHidden) {
                    imageSave.visibility = View.VISIBLE
                }
            } else {
                setOnClickListener(ToggleClickListener(collapsedHeight, height))
                // Lets a tap on the text toggle the same way as a tap on root.
                textLyrics.setOnClickListener(ForwardClickListener())
            }
        }
    }

    private inner class ToggleClickListener(private val collapsedHeight: Int, private val height: Int) :
        View.OnClickListener {
        override fun onClick(v: View) {
            // The root's tag must already hold a Boolean. True means the view is expanded, so this
            // click collapses it.
            val oldFlag = v.tag as Boolean
            if (oldFlag) {
                ViewUtils.animateHeightCollapseGrad(textLyrics, imageArrow, collapsedHeight)

                if (!isSaveHidden) {
                    imageSave.visibility = View.GONE
                }
                textLyricsShadow.visibility = View.VISIBLE
            } else {
                ViewUtils.animateHeightExpandGrad(textLyrics, imageArrow, height, collapsedHeight)
                if (!isSaveHidden) {
                    imageSave.visibility = View.VISIBLE
                }
                textLyricsShadow.visibility = View.GONE
            }
            // The background is visible only in the collapsed state.
            viewBackground?.visibility = if (oldFlag) View.VISIBLE else View.GONE

            v.tag = !oldFlag
        }
    }

    private inner class ForwardClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            root.performClick()
        }
    }
}
