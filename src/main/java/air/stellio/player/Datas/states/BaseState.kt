/*
 * Holds the item id, title and plugin id a list state shares, and compares, hashes and prints
 * states by those three; isCurrentPlugin compares with the playing service's state.
 */
package air.stellio.player.Datas.states

import air.stellio.player.Services.PlayingService

/**
 * Equality and hashCode go through title, so a subclass that overrides it changes both.
 */
open class BaseState(
    var itemId: Int, open var title: String?, val pluginId: String
) {

        open val label: String? get() = title
    /**
     * True when this state belongs to the same plugin as the state the service is playing.
     */
    fun isCurrentPlugin() = pluginId == PlayingService.state.pluginId
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as BaseState
        if (itemId != other.itemId) {
            return false
        }
        // Two null titles count as equal, which matches the 0 a null title adds to the hash.
        return title == other.title && pluginId == other.pluginId
    }

    override fun hashCode(): Int {
        var result = itemId
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + pluginId.hashCode()
        return result
    }

    override fun toString(): String {
        return "BaseState{" +
                "item=" + itemId +
                ", title='" + title + '\'' +
                ", pluginId='" + pluginId + '\''.toString() +
                '}'.toString()
    }
}
