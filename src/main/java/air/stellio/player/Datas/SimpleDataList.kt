/*
 * Adapts a List<DataItem> to DataList; the list is publicly read-only.
 */
package air.stellio.player.Datas

class SimpleDataList(list: List<DataItem>) : DataList {
    var list: List<DataItem> = list
        private set

    override fun size() = list.size

    override fun get(index: Int) = list[index]
}
