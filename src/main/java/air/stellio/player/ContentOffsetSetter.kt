/*
 * Moves the action bar to a new offset and reports the change to a scroll sender. An animator can
 * drive it frame by frame; a direct call stops any running animation first.
 */
package air.stellio.player

internal class ContentOffsetSetter(
        private val activity: MainActivity,
        private val scrollChangeSender: (Int, Int, Int, Int, Boolean) -> Unit,
        private val id: Int): (Int, Boolean) -> Unit {

    override fun invoke(offset: Int, keepAnimation: Boolean) {
        applyContentOffset(offset, keepAnimation)
    }

    fun applyContentOffset(offset: Int, keepAnimation: Boolean = false) {
        // An unchanged offset does nothing: no cancel, no margin refresh and no callback.
        if (offset != activity.actionBarOffset) {
            if (!keepAnimation) {
                MainActivity.getOffsetAnimator(activity)?.cancel()
            }
            // Delta is taken before the margin refresh, against the previous offset. Example:
            // previous 100, new 40 gives -60, and the sender receives id, 40, height minus 40, and
            // -60.
            val delta = offset - activity.actionBarOffset
            activity.refreshActionBarMargin(offset)
            scrollChangeSender(id, offset, activity.actionBarHeight() - offset, delta, keepAnimation)
        }
    }
}
