/*
 * Mutable settings with a nullable title and an enabled flag that defaults to false.
 */
package air.stellio.player.Datas.x

class PlaybackOptions {
    var title: String? = null

    var enabled: Boolean = false

    fun onTitleUpdated(title: String?) {}
}
