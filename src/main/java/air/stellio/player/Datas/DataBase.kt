/*
 * Empty marker type: DataList.get returns it and DataItem extends it.
 */
package air.stellio.player.Datas

interface DataBase
