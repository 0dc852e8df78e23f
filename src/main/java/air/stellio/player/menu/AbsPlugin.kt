/*
 * Describes what a player plugin supplies to the app: the fragment holder and state it opens, its
 * menu position and title, an availability check, a cover tag scanner and an optional writer, and
 * factories for its menu panel and optional settings view. The audio context, player service and
 * file or path change hooks return null or do nothing unless a subclass overrides them, so a
 * plugin overrides only what it handles.
 */
package air.stellio.player.menu

import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.main.AbsAudios
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Datas.states.BaseState
import air.stellio.player.Datas.x.FragmentHolder
import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.Fragments.MenuFragment
import air.stellio.player.Fragments.PrefFragment
import air.stellio.player.Helpers.CoverImageTagScanner
import air.stellio.player.Helpers.CoverImageTagWriter
import air.stellio.player.Services.PlayerCallback

abstract class AbsPlugin<T: AbsState<*>> {

  abstract val fragmentState: FragmentHolder
  abstract val position: Int
  abstract val title: String

  abstract fun isAvailable(): Boolean

  abstract val state: T

  abstract val coverImageScanner: CoverImageTagScanner
  abstract val coverImageWriter: CoverImageTagWriter?

  abstract fun createMenuPlugin(view: MenuFragment): MenuPanel
  abstract fun createPrefView(pref: PrefFragment): PrefView?

  open fun getAudioPlugin(absAudio: AbsAudio): ListContext? = null

  open val playerService: PlayerCallback?
    get() = null

  open fun onFileChanged(path: String, fileOldId: Long?, fileNewId: Long) {}

  open fun onAudioPathChanged(audio: AbsAudio, newPath: String, state: BaseState) {}

  /**
   * Pairs a fragment and its state with an audio list and an index into it.
   */
  class ListContext(
      fragment: BaseFragment,
      state: AbsState<*>,
      val listAudio: AbsAudios<*>,
      val position: Int
  ): FragmentHolder(fragment, state)
}
