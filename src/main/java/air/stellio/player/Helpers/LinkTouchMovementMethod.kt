/*
 * Handles touches on ColorToggleSpan ranges in a TextView. A press marks the span under the finger
 * as pressed and selects its text. Moving off that span cancels the press. Any other action is
 * first passed to LinkMovementMethod, and then the press state and selection are cleared. Touch
 * coordinates are mapped through padding and scroll to a text offset to find the span, and one
 * shared instance is created lazily.
 */
package air.stellio.player.Helpers

import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.widget.TextView

class LinkTouchMovementMethod : LinkMovementMethod() {
    /**
     * The span pressed on the last ACTION_DOWN; it is null when none was hit or after the press is
     * cancelled or released.
     */
    private var activeSpan: ColorToggleSpan? = null

    override fun onTouchEvent(tv: TextView, spannable: Spannable, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                val selectedSpan = getTouchSpan(tv, event, spannable)
                if (selectedSpan != null) {
                    activeSpan = selectedSpan
                    selectedSpan.setPressed(true)
                    Selection.setSelection(
                        spannable,
                        spannable.getSpanStart(selectedSpan),
                        spannable.getSpanEnd(selectedSpan)
                    )
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val touchedSpan = getTouchSpan(tv, event, spannable)
                // Any drift off the pressed span, including onto another span, clears the press,
                // and later moves never restore it.
                if (touchedSpan != activeSpan) {
                    activeSpan?.setPressed(false)
                    activeSpan = null
                    Selection.removeSelection(spannable)
                }
            }
            else -> {
                // The base class handles up, cancel and other actions before the local press state
                // is reset.
                super.onTouchEvent(tv, spannable, event)
                activeSpan?.setPressed(false)
                activeSpan = null
                Selection.removeSelection(spannable)
            }
        }
        // Every event is reported as handled.
        return true
    }

    private fun getTouchSpan(
        view: TextView,
        event: MotionEvent,
        spannable: Spannable
    ): ColorToggleSpan? {
        val touchChecker =
            { touchIndex: Int, touchedSpannable: Spannable, span: Any ->
                touchIndex >= touchedSpannable.getSpanStart(span) && touchIndex <= touchedSpannable.getSpanEnd(span)
            }
        // Converts view coordinates to layout coordinates by removing padding and adding scroll.
        val x =
            event.x - view.totalPaddingLeft + view.scrollX
        val y =
            (event.y - view.totalPaddingTop + view.scrollY).toInt()
        val layout = view.layout
        val line = layout.getLineForVertical(y)
        val off = layout.getOffsetForHorizontal(line, x)
        val link =
            spannable.getSpans(off, off, ColorToggleSpan::class.java)
        // The first span found must contain off with both ends inclusive; for a span covering 5 to
        // 10, offsets 5 and 10 both match.
        if (link.isNotEmpty() && touchChecker(off, spannable, link[0])) {
            return link[0]
        }
        return null
    }

    companion object {
        val instance: LinkTouchMovementMethod by lazy {
            LinkTouchMovementMethod()
        }
    }
}
