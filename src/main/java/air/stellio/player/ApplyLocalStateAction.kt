/*
 * Starts playback of a local audio list built from a state and shared reference cells, then shows
 * a fragment. The cells are read only when the action runs, so it uses whatever values they hold
 * at that moment.
 */
package air.stellio.player

import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Datas.main.LocalAudios
import air.stellio.player.Datas.states.LocalState
import androidx.fragment.app.Fragment
import kotlin.jvm.internal.Ref

class ApplyLocalStateAction(
    private val activity: MainActivity,
    private val state: LocalState,
    private val localAudios: Ref.ObjectRef<*>,
    private val index: Ref.IntRef,
    private val found: Ref.BooleanRef,
    private val fragment: Fragment
) : () -> Unit {

    override fun invoke() = applyLocalState()

    @Suppress("UNCHECKED_CAST")
    fun applyLocalState() {
        // The list cell must hold an ArrayList, or the cast throws ClassCastException. Its element
        // type is not checked here.
        activity.playAudios(LocalAudios(state, localAudios.element as ArrayList<LocalAudio>), index.element, false, found.element, true)
        activity.showFragment(fragment)
    }
}
