/*
 * Starts key restoration for a VK account. The bind key is built from the user id and logged. The
 * activity is then asked to check that key, and it receives the follow-up action that restores the
 * premium and theme keys.
 */
package air.stellio.player

import air.stellio.player.Helpers.AppLogger
import air.stellio.player.vk.data.VkAccount

class RestoreBindKeysAction(val activity: MainActivity, private val accountVk: VkAccount) : () -> Unit {

    override fun invoke() = startRestoreKeys()

    private fun startRestoreKeys() {
        // For example, user id 42 gives "vk_42".
        val bindKey = "vk_" + accountVk.userId
        AppLogger.logError("#RestoreKeys start restore keys: bindKey = $bindKey")
        activity.checkBindKey(bindKey, RestoreKeysForBindAction(this, bindKey))
    }
}
