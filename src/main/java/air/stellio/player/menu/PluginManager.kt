package air.stellio.player.menu


import air.stellio.player.App
import air.stellio.player.AppConfig
import air.stellio.player.Datas.x.FragmentHolder
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Fragments.MenuFragment
import air.stellio.player.Fragments.PrefFragment
import air.stellio.player.Helpers.CoverImageTagScanner
import air.stellio.player.Helpers.CoverImageTagWriter
import air.stellio.player.Services.PlayerCallback
import air.stellio.player.vk.plugin.VkPlugin

class PluginManager {

    private val plugins: ArrayList<AbsPlugin<*>> = ArrayList()

    init {
        registerPlugins()
    }

    private fun registerPlugins() {
        plugins.add(LocalPlugin())
        if (isPluginAllowed && !App.pref.getBoolean("vk_hidden", false))
            plugins.add(VkPlugin())
        plugins.sortWith(OrderComparator)
    }

    fun getPlayerCallbacks(): List<PlayerCallback> = plugins.mapNotNull { it.playerService }

    fun reload() {
        plugins.clear()
        registerPlugins()
    }

    fun getMenuItems(menuFragment: MenuFragment): List<MenuPanel> =
            plugins.map { it.createMenuPlugin(menuFragment) }

    fun createSection(pluginId: String): FragmentHolder =
            getPluginOrDefault(pluginId)
                    .let { plugin ->
                        if (plugin.isAvailable())
                            plugin.fragmentState
                        else
                            getPluginOrDefault(LocalPlugin.pluginId).fragmentState
                    }

    fun createState(lastSection: String = AbsState.getActivePluginId()): AbsState<*> =
            getPluginOrDefault(lastSection)
                    .let { plugin ->
                        if (plugin.isAvailable())
                            plugin.state
                        else
                            getPluginOrDefault(LocalPlugin.pluginId).state
                    }

    fun getTagWriters(): List<CoverImageTagWriter> = plugins.mapNotNull { it.coverImageWriter }

    fun getPreferences(prefFragment: PrefFragment): List<PrefView> =
            plugins.mapNotNull { it.createPrefView(prefFragment) }

    fun findPlugin(id: String) = plugins.find { it.title == id }

    fun getPluginOrDefault(id: String) = findPlugin(id) ?: plugins[0]

    fun resolveAudio(audio: AbsAudio) =
            plugins.map { it.takeIf { it.isAvailable() }?.getAudioPlugin(audio) }.find { it != null }

    fun getTagScanners(): List<CoverImageTagScanner> = plugins.map { it.coverImageScanner }

    private object OrderComparator : Comparator<AbsPlugin<*>> {
        override fun compare(p0: AbsPlugin<*>, p1: AbsPlugin<*>) =
                compareOrder(p0.position, p1.position)
    }

    companion object {
        private var pluginPackage = "ru.stellio.plugin"

        val isPluginAllowed: Boolean
            get() = !AppConfig.pluginsDisabled

        init {
            listOf(
                    "$pluginPackage.vk",
                    "$pluginPackage.vkontakte",
                    "$pluginPackage.vk2",
                    "$pluginPackage.vk3",
                    "com.mysterious.music",
                    "com.ruthless.software.player",
                    "merciless.music.audio65",
                    "cloud.sound.saturated88",
                    "audio.waves.vibration306",
                    "perfect.mobile.player937",
                    "digital.flying.bass.snare369",
                    "juicy.snare.music942",
                    "bark.dog.audio931",
                    "hover.cover.power983",
                    "flying.crying.music911",
                    "echo.vibro.turbo288")
        }

        fun compareOrder(p0: Int, p1: Int): Int =
            if (p0 < p1)
                -1
            else if (p0 == p1)
                0
            else
                1
    }
}
