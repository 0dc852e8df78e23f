/*
 * Minimal adapter over a plain list: the row count is the list size, getItemAt reads the list, and
 * setItems replaces it and redraws; getItem gives null and ids are 0.
 */
package air.stellio.player.Adapters

import android.content.Context

abstract class AbsListDataAdapter<T>(
    context: Context,
    list: List<T>
) : InflatingBaseAdapter(context) {
    private var list: List<T>

    init {
        this.list = list
    }

    fun setItems(list: List<T>) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return list.size
    }

    fun getItems(): List<T> = list

    fun getItemAt(position: Int): T = list[position]
    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }
}
