/*
 * Builds a plugin's settings view. inflate creates the layout from getLayoutRes without attaching
 * it to root, casts it to CompoundMainPref, keeps it and hands it to bindView. setColorFilter
 * reaches the view only after inflate has run and does nothing before that. The title comes from
 * the plugin.
 */
package air.stellio.player.menu

import air.stellio.player.Fragments.PrefFragment
import air.stellio.player.Views.Compound.CompoundMainPref
import android.graphics.ColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup

abstract class PrefView(
    private val prefFragment: PrefFragment,
    private val absPlugin: AbsPlugin<*>
) {

    internal abstract fun getLayoutRes(): Int

    fun inflate(root: ViewGroup, savedInstanceState: Bundle?): CompoundMainPref {
        val view = LayoutInflater.from(root.context).inflate(getLayoutRes(), root, false) as CompoundMainPref
        compoundView = view
        bindView(view, savedInstanceState)
        return view
    }

    open fun onDestroyView() {}

    internal abstract fun bindView(compoundView: CompoundMainPref, savedInstanceState: Bundle?)

    fun getTitle() = absPlugin.title

    protected fun getPrefFragment() = prefFragment

    private var compoundView: CompoundMainPref? = null

    fun setColorFilter(colorFilter: ColorFilter?) {
        compoundView?.setColorFilter(colorFilter)
    }
}
