/*
 * Base adapter that gets a LayoutInflater from the context once and inflates row layouts without
 * attaching them, with getItem always null and getItemId always zero.
 */
package air.stellio.player.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

abstract class InflatingBaseAdapter(protected val context: Context) : BaseAdapter() {
    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * Passing attachToRoot false leaves adding the view to the caller while still using the
     * parent's layout params.
     */
    protected fun inflateView(layoutID: Int, parent: ViewGroup): View {
        return inflater.inflate(layoutID, parent, false)
    }
}
