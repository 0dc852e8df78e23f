package air.stellio.player.menu

import air.stellio.player.App
import air.stellio.player.Datas.x.FragmentHolder
import air.stellio.player.Datas.states.LocalState
import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.Fragments.MenuFragment
import air.stellio.player.Fragments.PrefFragment
import air.stellio.player.Fragments.local.FoldersFragment
import air.stellio.player.Fragments.local.LocalSearchResultFragment
import air.stellio.player.Fragments.local.TracksLocalFragment
import air.stellio.player.Helpers.CoverImageTagScanner
import air.stellio.player.Helpers.CoverImageTagWriter

class LocalPlugin : AbsPlugin<LocalState>() {
    override fun createMenuPlugin(menuFragment: MenuFragment): MenuPanel =
            LocalMenuPlugin(menuFragment, this)

    override val coverImageWriter: CoverImageTagWriter
        get() = CoverImageTagWriter(CoverImageTagWriter.LocalSource())

    override val title: String
        get() = pluginId

    override val fragmentState: FragmentHolder
        get() {
            val localState = state.let {
                val fragment: BaseFragment =
                        when {
                            it.isQueueModified -> TracksLocalFragment()
                            it.previousFragmentInSearch != null -> LocalSearchResultFragment()
                            it.itemId == LocalSection.folders -> FoldersFragment()
                            else -> TracksLocalFragment()
                        }
                fragment.withState(it) to it
            }
            return FragmentHolder(localState.first, localState.second)
        }

    override val coverImageScanner: CoverImageTagScanner
        get() = CoverImageTagScanner(CoverImageTagScanner.LocalSource())

    override val position: Int
        get() = 0

    override fun createPrefView(prefFragment: PrefFragment): PrefView? = null

    override fun isAvailable(): Boolean = true

    override val state: LocalState
        get() = LocalState(App.pref)

    companion object {
        var pluginId = "air.stellio.player.local"
            private set

        init {
            pluginId = "air.stellio.player.local"
        }
    }
}
