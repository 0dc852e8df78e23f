package air.stellio.player.Datas.states

import air.stellio.player.Services.PlayingService

/**
 * Equality and hashCode go through getTitle(), so a subclass that overrides it changes both.
 */
open class BaseState(
    private var itemId: Int, private var title: String?, private val pluginId: String
) {

        open fun getLabel() = getTitle()
    fun getItemId() = itemId
    fun getPluginId() = pluginId
    open fun getTitle() = title
    /**
     * Compares against the plugin of the state currently held by PlayingService.
     */
    fun isCurrentPlugin() = pluginId == PlayingService.state.getPluginId()
    open fun setTitle(title: String?) {
        this.title = title
    }
    fun setItemId(itemId: Int) {
        this.itemId = itemId
    }
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as BaseState
        if (itemId != other.itemId) {
            return false
        }
        return getTitle() == other.getTitle() && pluginId == other.pluginId
    }

    override fun hashCode(): Int {
        var result = itemId
        result = 31 * result + (getTitle()?.hashCode() ?: 0)
        result = 31 * result + pluginId.hashCode()
        return result
    }

    override fun toString(): String {
        return "BaseState{" +
                "item=" + itemId +
                ", title='" + getTitle() + '\'' +
                ", pluginId='" + pluginId + '\''.toString() +
                '}'.toString()
    }
}
