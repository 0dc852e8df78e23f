/*
 * Lets a fragment's argument bundle be filled in place, attaching a new bundle only when the
 * fragment has none yet.
 */
package air.stellio.player.Fragments

import android.os.Bundle

import androidx.fragment.app.Fragment

fun <T : Fragment> T.putArgs(block: Bundle.() -> Unit) = apply {
    val isNew = arguments == null
    val bundle = arguments ?: Bundle()

    bundle.block()

    if (isNew) {
        arguments = bundle
    }
}
