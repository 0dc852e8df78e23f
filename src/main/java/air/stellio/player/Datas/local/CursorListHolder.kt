/*
 * Keeps a CursorList for a view model and closes its cursor on release.
 */
package air.stellio.player.Datas.local

import air.stellio.player.Datas.DataViewModel

class CursorListHolder : DataViewModel<CursorList<*>>() {
    override fun onRelease() {
        super.onRelease()
        data?.close()
    }
}
