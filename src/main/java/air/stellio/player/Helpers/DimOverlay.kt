/*
 * Fades a full-screen FrameLayout with the given background in and out over the window's decor
 * view, creating it only on the first request to show it. setVisible decides whether anything
 * needs to change, and animateAlpha stores the new target in alpha and runs an ObjectAnimator on
 * the view. The view becomes visible when an animation starts and is hidden again when one ends at
 * alpha 0.
 */
package air.stellio.player.Helpers

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout

/**
 * Helper class to fade a full-size overlay in and out on top of the window's decor view
 *
 * Call bringToFront after adding new views to ensure that the overlay will still be on top
 */
class DimOverlay(
    private val mWindow: Window,
    private val backgroundRes: Int
) {
    private var overlayView: FrameLayout? = null
    /**
     * Last requested target alpha, not the view's current alpha. setVisible compares against it to
     * skip repeated requests, and the update listener uses it to spot a newer request.
     */
    private var alpha: Float = 0.toFloat()

    private fun createOverlay() {
        val context = mWindow.decorView.context
        overlayView = FrameLayout(context)

        overlayView!!.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        overlayView!!.setBackgroundResource(backgroundRes)

        // Starts hidden and fully transparent so the first fade-in begins from 0.
        overlayView!!.visibility = View.INVISIBLE
        overlayView!!.alpha = 0f
        (mWindow.decorView as ViewGroup).addView(overlayView)
    }

    fun setVisible(visible: Boolean) {
        if (overlayView == null) {
            // Hiding before anything was shown needs no view, so none is created.
            if (!visible) {
                return
            } else {
                createOverlay()
            }
        }

        val alpha = if (visible) 1f else 0f
        // For example, calling setVisible(true) twice animates only once, because alpha is already
        // 1f after the first call.
        if (this.alpha != alpha) {
            animateAlpha(alpha)
        }
    }

    fun bringToFront() {
        overlayView?.bringToFront()
        // Below KitKat the new order may not show on screen until a relayout, so the decor view is
        // asked for one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mWindow.decorView.requestLayout()
        }
    }

    private fun animateAlpha(alphaValue: Float) {
        alpha = alphaValue
        val overlayView = overlayView ?: return

        val animator = ObjectAnimator.ofFloat(overlayView, View.ALPHA, alphaValue)
        // A fade-out takes 200 ms and a fade-in takes 300 ms.
        animator.duration = if (alphaValue == 0f) 200 else 300.toLong()
        // A later setVisible call changes alpha, so this stale animation cancels itself on its
        // next frame.
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                if (alpha != alphaValue) {
                    //something else triggered this again
                    animation.cancel()
                }
            }
        })
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                this@DimOverlay.overlayView!!.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {
                // This checks the view's real alpha because onAnimationEnd also runs after a
                // cancel, so a fade-out stopped above 0 leaves the view visible.
                if (this@DimOverlay.overlayView!!.alpha == 0f) {
                    this@DimOverlay.overlayView!!.visibility = View.INVISIBLE
                }
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })
        animator.start()
    }

    companion object StyleDimOverlay
}
