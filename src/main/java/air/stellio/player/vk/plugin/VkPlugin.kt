/*
 * The VK music plugin: creating it logs the saved user id, initializes the VK SDK and, when an
 * access token exists, starts both web-view controllers. The other members turn the saved VkState
 * into the fragment to show, build a playback context for a VK track from the cached audio list,
 * and write cache changes to VkDB. Each read of `state` builds a new VkState from App.pref. The
 * companion holds the two controllers as lazy singletons that every plugin instance shares.
 */
package air.stellio.player.vk.plugin

import air.stellio.player.App
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.states.BaseState
import air.stellio.player.Datas.x.FragmentHolder
import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.Fragments.MenuFragment
import air.stellio.player.Fragments.PrefFragment
import air.stellio.player.Helpers.CoverImageTagScanner
import air.stellio.player.Helpers.CoverImageTagWriter
import air.stellio.player.Services.PlayerCallback
import air.stellio.player.Utils.subscribeEmpty
import air.stellio.player.menu.AbsPlugin
import air.stellio.player.menu.AudioList
import air.stellio.player.menu.MenuPanel
import air.stellio.player.menu.PrefView
import air.stellio.player.vk.api.SearchMusicWebViewController
import air.stellio.player.vk.api.MobileVkWebViewController
import air.stellio.player.vk.api.model.VkAudio
import air.stellio.player.vk.data.VkAccount
import air.stellio.player.vk.fragments.MyMusicHostFragment
import air.stellio.player.vk.fragments.NewsHostFragment
import air.stellio.player.vk.fragments.TracksVkFragment
import air.stellio.player.vk.fragments.VkSearchResultFragment
import air.stellio.player.vk.helpers.VkDB
import air.stellio.player.vk.sdk.VKSdk

class VkPlugin : AbsPlugin<VkState>() {

    init {
        VkAccount.logAuthorization(VkAccount.getInstance().userId)
        VKSdk.initialize(App.app)

        // Controllers are started only when a token exists and the search controller cannot yet
        // make requests; subscribeEmpty starts the wait and drops its result, so init never blocks
        // on it.
        if (VkAccount.getInstance().hasAccessToken && !searchMusicWebViewController.canMakeRequests) {
            searchMusicWebViewController
                    .waitForInitialization()
                    .subscribeEmpty()

            // reading the property also creates the lazy controller
            vkMobileWebViewController.canMakeRequests
        }
    }

    override fun createMenuPlugin(menuFragment: MenuFragment): MenuPanel =
            VkMenuComponent(menuFragment, this)

    override val coverImageWriter: CoverImageTagWriter?
            get() = CoverImageTagWriter(CoverImageTagWriter.VkSource())

    /**
     * Created once per plugin instance, while coverImageWriter and coverImageScanner build a new
     * object on every read.
     */
    override val playerService: PlayerCallback? = VkPluginService()

    override val title: String get() = pluginPackage

    override fun isAvailable(): Boolean =
            VkAccount.getInstance().hasAccessToken

    override val fragmentState: FragmentHolder get() {
        val state = this.state

        // Branch order matters: a modified queue wins over a pending search, and only then is
        // itemId checked. For example, itemId 22 with an unmodified queue and no previous search
        // fragment gives NewsHostFragment, and itemId 5 gives TracksVkFragment.
        val fragment: BaseFragment = when {
            state.isQueueModified -> TracksVkFragment()
            state.previousFragmentInSearch != null -> VkSearchResultFragment()
            else -> when (state.itemId) {
                0, 14, 2, 3, 7, 8, 9, 11, 12 -> MyMusicHostFragment()
                21, 22, 23 -> NewsHostFragment()
                else -> TracksVkFragment()
            }
        }
        // The fragment and the holder get the same VkState object.
        return FragmentHolder(fragment.withState(state), state)
    }

    override fun createPrefView(prefFragment: PrefFragment): PrefView =
            VkPrefComponent(prefFragment, this)

    override val state: VkState
            get() = VkState(App.pref)

    /**
     * Builds the list from every cached audio under VkState(6). A non-VkAudio, or a track not
     * found in the cache, falls through to the base implementation.
     */
    override fun getAudioPlugin(audio: AbsAudio): ListContext? {
        if (audio is VkAudio) {
            val state = VkState(6)
            val audios: AudioList<VkAudio> = VkAudios(state, VkDB.instance.searchCachedAudios(null))

            // Tracks are matched by owner id and audio id, so the cached entry of the same
            // track is taken. The value is -1 when nothing matches.
            val index = (0 until audios.size()).firstOrNull { audio.ownerId == audios.get(it).ownerId && audio.audioId == audios.get(it).audioId } ?: -1

            if (index >= 0) {
                return ListContext(
                        TracksVkFragment().withState(state),
                        state,
                        audios,
                        index
                )
            }
        }
        return super.getAudioPlugin(audio)
    }

    override fun onFileChanged(path: String, id: Long?, time: Long) {
        VkDB.instance.deleteCachedFile(path, id, time)
    }

    override fun onAudioPathChanged(audio: AbsAudio, newPath: String, state: BaseState) {
        // Requires a VkAudio, because the cast throws for any other type. The same path is then
        // recorded as tab info, with the label "u" when state.label is null.
        VkDB.instance.insertCached(audio as VkAudio, state.itemId, state.label, newPath)
        VkDB.instance.getTabInfoFileManager().saveFileInfo(audio.ownerId, audio.audioId, state.label ?: "u", state.itemId)
    }

    override val coverImageScanner: CoverImageTagScanner
            get() = CoverImageTagScanner(CoverImageTagScanner.VkSource())

    override val position: Int get() = 1

    companion object {
        /**
         * Also returned as the plugin title, and only the companion can reassign it.
         */
        var pluginPackage: String = "air.stellio.player.vk"
            private set

        /**
         * Kotlin's default lazy is synchronized, so each controller is built once on first access,
         * even across threads.
         */
        val searchMusicWebViewController: SearchMusicWebViewController by lazy { SearchMusicWebViewController() }

        val vkMobileWebViewController: MobileVkWebViewController by lazy { MobileVkWebViewController() }
    }
}
