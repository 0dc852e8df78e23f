package air.stellio.player.vk.plugin

import air.stellio.player.App
import air.stellio.player.Fragments.PrefFragment
import air.stellio.player.R
import air.stellio.player.Utils.Errors
import air.stellio.player.Utils.io
import air.stellio.player.Views.Compound.CompoundCheckboxPref
import air.stellio.player.Views.Compound.CompoundMainPref
import air.stellio.player.menu.PrefView
import air.stellio.player.vk.api.VkApi
import android.os.Bundle
import io.reactivex.disposables.CompositeDisposable

/**
 * The VK block of the settings: showing the playing track in the VK status.
 */
class VkPrefComponent(prefFragment: PrefFragment, plugin: VkPlugin) : PrefView(prefFragment, plugin) {
    private val disposables = CompositeDisposable()

    override fun getLayoutRes(): Int = R.layout.pref_vk

    override fun bindView(compoundView: CompoundMainPref, savedInstanceState: Bundle?) {
        val broadcast = compoundView.findViewById<CompoundCheckboxPref>(R.id.prefVkBroadcast)
        var reverting = false
        broadcast.onClickCompoundPref = { _, checked ->
            // The page answers with the status it now has, which is what the setting keeps; when
            // the page can't be asked the status is unchanged, so the checkbox (and with it the
            // setting) goes back without asking the page again.
            if (!reverting) disposables.add(VkApi.setBroadcast(checked)
                .io()
                .subscribe({ VkPluginHelper.setBroadcast(it) }, {
                    reverting = true
                    broadcast.setChecked(!checked)
                    reverting = false
                    Errors.toastErrorHandler(it)
                }))
        }
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    companion object {
        /**
         * The folder under the VK root that holds the tracks cached while playing.
         */
        fun getCacheSubfolder(): String = App.pref.getString("vk_cache_subfolder", null) ?: "vk_cache"
    }
}
