package air.stellio.player.Datas

import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.Helpers.actioncontroller.AbsContextMenuController

/**
 * One group of search results (tracks, albums, artists, friends...) under a title row. In the
 * result list each non-empty category takes one title row followed by its results.
 */
abstract class SearchCategory<STATE : AbsState<*>, DATA : DataList>(
        val title: String?,
        val results: DATA,
        val isExpanded: Boolean,
        val state: STATE) {

    private var controller: AbsContextMenuController? = null
    private var controllerFragment: BaseFragment? = null

    /**
     * The controller for the context menu of this category's items, or null when they have none.
     */
    abstract fun createController(fragment: BaseFragment): AbsContextMenuController?

    /**
     * The screen that shows the whole category, opened from its title row.
     */
    abstract fun createFragment(): BaseFragment

    /**
     * The controller is created once per fragment and then reused.
     */
    fun obtainController(fragment: BaseFragment): AbsContextMenuController? {
        if (controllerFragment !== fragment) {
            controller = createController(fragment)
            controllerFragment = fragment
        }
        return controller
    }

    /**
     * A row of the result list: item is null on the category's title row, otherwise position is
     * the item's index within the category's results.
     */
    class SearchItemResponse(val category: SearchCategory<*, *>, val item: DataBase?, val position: Int)

    object SearchCategoryHelper {
        private fun rowCount(category: SearchCategory<*, *>): Int =
                category.results.size().let { if (it == 0) 0 else it + 1 }

        fun getTotalCount(categories: List<SearchCategory<*, *>>): Int = categories.sumOf { rowCount(it) }

        /**
         * Throws IndexOutOfBoundsException for a position past the last row.
         */
        fun getSearchItem(categories: List<SearchCategory<*, *>>, position: Int): SearchItemResponse {
            var rest = position
            for (category in categories) {
                val rows = rowCount(category)
                if (rest < rows) {
                    return if (rest == 0) SearchItemResponse(category, null, 0)
                    else SearchItemResponse(category, category.results[rest - 1], rest - 1)
                }
                rest -= rows
            }
            throw IndexOutOfBoundsException("position $position of ${getTotalCount(categories)}")
        }
    }
}
