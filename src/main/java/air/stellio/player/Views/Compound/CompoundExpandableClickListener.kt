package air.stellio.player.Views.Compound

/**
 * Click listener of a CompoundExpandable header: returning true consumes the click, so the row
 * is not expanded or collapsed.
 */
interface CompoundExpandableClickListener {
    fun onClick(view: CompoundExpandable): Boolean
}
