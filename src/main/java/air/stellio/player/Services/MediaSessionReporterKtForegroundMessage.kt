/*
 * Function object that accepts an Intent and ignores it.
 */
package air.stellio.player.Services

import android.content.Intent

class MediaSessionReporterKtForegroundMessage : (Intent) -> Unit {
    override public fun invoke(intent: Intent) {}
}
