/*
 * View helpers for list scroll checks, color filter resets, a cross-fade image swap that closes an
 * image reference, and showing or hiding a TextView based on its text.
 */
package air.stellio.player.Utils

import air.stellio.player.App

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Build
import android.view.View
import android.widget.AbsListView
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import com.facebook.common.references.CloseableReference
import com.facebook.imagepipeline.image.CloseableImage

fun AbsListView?.isNotScrollable(): Boolean {
    return this == null ||
        !(canScrollVertically(1) || canScrollVertically(-1))
}

/**
 * Only a list that cannot scroll is measured. Height 1000, last child top 600 and child height 200
 * leave a gap of 200, which is enough for extraSpace 150. A scrollable list returns false and a
 * null list returns true.
 */
fun AbsListView?.hasSpaceBelowLastItem(extraSpace: Int): Boolean {
    if (this == null) return true
    if (isNotScrollable()) {
        val lastView = getChildAt(lastVisiblePosition) ?: return false
        return height - lastView.top - lastView.height >= extraSpace
    }
    return false
}

val AbsListView.columnCount: Int
    get() = if (this is GridView) {
        numColumns
    } else 1

fun Drawable?.resetColorFilter() {
    if (this == null) return
    // Up to API 22, the filter multiplies by -1, which is opaque white and leaves colors
    // unchanged; newer versions clear the filter.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
        setColorFilter(-1, PorterDuff.Mode.MULTIPLY)
    } else {
        colorFilter = null
    }
}

fun ImageView?.resetColorFilter() {
    if (this == null) return
    // Same version rule as for Drawable.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
        setColorFilter(-1, PorterDuff.Mode.MULTIPLY)
    } else {
        colorFilter = null
    }
}

/**
 * Every path closes closeableReference. It is closed at once when nothing animates, otherwise only
 * in the delayed callback after the fade.
 */
fun ImageView?.setDrawableAnimated(
    drawable: Drawable,
    closeableReference: CloseableReference<CloseableImage>?,
    duration: Int = 200
) {
    if (this == null) {
        closeableReference?.close()
        return
    }
    val oldDrawable = this.drawable
    if (oldDrawable == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        setImageDrawable(drawable)
        closeableReference?.close()
        return
    }
    val drawables = arrayOf(oldDrawable, drawable)
    val transitionDrawable = TransitionDrawable(drawables)
    transitionDrawable.isCrossFadeEnabled = true
    setImageDrawable(transitionDrawable)
    transitionDrawable.startTransition(duration)
    // The extra 50 ms lets the fade finish before the plain drawable replaces the transition.
    App.handler.postDelayed({
        // Убеждаемся, что картинка не изменилась за это время
        // и не стираем по ошибке более новую
        if (this.drawable == transitionDrawable) {
            setImageDrawable(drawable)
        }
        closeableReference?.close()
    }, duration + 50L)
}

/**
 * Returns whether the text is shown; blank text hides the view without changing its text.
 */
fun TextView.setTextOrHide(text: CharSequence?): Boolean {
    if (text.isNullOrBlank()) {
        visibility = View.GONE
        return false
    }
    this.text = text
    visibility = View.VISIBLE
    return true
}
