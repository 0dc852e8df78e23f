/*
 * Orders menu items by ascending order value through compareInts; the shared ORDER_COMPARATOR
 * instance sorts the dialog's items.
 */
package air.stellio.player.Dialogs

import android.view.MenuItem

import java.util.Comparator

internal class MenuItemOrderComparator : Comparator<MenuItem> {

    override fun compare(lhs: MenuItem, rhs: MenuItem): Int {
        return ContextMenuDialog.compareInts(lhs.order, rhs.order)
    }

    companion object {

        val ORDER_COMPARATOR = MenuItemOrderComparator()
    }
}
