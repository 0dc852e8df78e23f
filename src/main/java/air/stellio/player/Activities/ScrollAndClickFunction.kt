/*
 * Clicks a list row's install button once that row's holder exists, checking again every 100 ms.
 */
package air.stellio.player.Activities

class ScrollAndClickFunction(private val activity: StoreActivity) : (Int) -> Unit {

    override fun invoke(p1: Int) {
        scrollAndClick(p1)
    }

    fun scrollAndClick(d: Int) {
        activity.recyclerView.postDelayed({
            // retries until the holder for this position is laid out
            (activity.recyclerView.findViewHolderForAdapterPosition(d) as? StoreActivity.ViewHolder)?.let {
                it.textInstall.performClick()
                // Returning Unit keeps the let result non-null, so only a missing holder triggers
                // another check.
                Unit
            } ?: scrollAndClick(d)
        }, 100)
    }
}
