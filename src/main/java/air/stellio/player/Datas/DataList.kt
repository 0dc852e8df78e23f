/*
 * Indexed collection of DataBase items; callers use size() to bound get().
 */
package air.stellio.player.Datas

interface DataList {
    fun size(): Int
    operator fun get(index: Int): DataBase
}
