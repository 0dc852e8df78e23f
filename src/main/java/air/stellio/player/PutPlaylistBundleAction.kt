/*
 * Puts the subtitle of the captured audio list's state into the Bundle under "newItem". The
 * subtitle is read when the action runs, not when it is created.
 */
package air.stellio.player

import air.stellio.player.Datas.main.AbsAudios
import android.os.Bundle

class PutPlaylistBundleAction(private val audios: AbsAudios<*>) : (Bundle) -> Unit {

    override fun invoke(bundle: Bundle) = putPlaylistBundle(bundle)

    private fun putPlaylistBundle(bundle: Bundle) {
        bundle.putString("newItem", audios.state.subtitle)
    }
}
