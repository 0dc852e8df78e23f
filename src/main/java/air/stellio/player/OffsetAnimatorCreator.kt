/*
 * Builds a 300 ms animator that moves the action bar offset between two values, feeding each frame
 * to ContentOffsetSetter. The caller has to start the returned animator itself.
 */
package air.stellio.player

import android.animation.ObjectAnimator
import android.animation.ValueAnimator

internal class OffsetAnimatorCreator(
        private val changeActionBarOffset: ContentOffsetSetter): (Int, Int) -> ValueAnimator {

    override fun invoke(v1: Int, v2: Int) = createOffsetAnimator(v1, v2)

    fun createOffsetAnimator(from: Int, to: Int): ValueAnimator {
        // The animator runs from 0 to 1 and is used only for its fraction. Each frame maps that
        // fraction to an offset.
        val animator = ObjectAnimator.ofFloat(0f, 1f).apply {
            duration = 300
        }
        val delta = to - from
        animator.addUpdateListener { anim ->
            val currentOffset = (anim.animatedFraction * delta + from).toInt()
            // Passing true keeps the setter from cancelling the animator that is making this call.
            changeActionBarOffset.applyContentOffset(currentOffset, true)
        }
        return animator
    }
}
