/*
 * Writes each progress value to its row only while the holder still shows this position, e.g. 42
 * shows as "42%" with the bar at 42.
 */
package air.stellio.player.Activities

import io.reactivex.functions.Consumer

/**
 * From StartDownloadFunction
 */
class ProgressUpdateConsumer(private val outer: StartDownloadFunction) : Consumer<Int> {

    override fun accept(it: Int) {
        if (outer.holder.itemView.tag as Int? == outer.position) {
            outer.holder.downloadLeft.text = "$it%"
            outer.holder.progressBar.progress = it
        }
    }
}
