// Stand-in for the VK SDK's sign-in screen: it returns the token stored in the "vk_sdk_access_token"
// setting of the default preferences, or cancels when none is set. It shows nothing.
package air.stellio.player.vk.sdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager

class VKServiceActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val token = PreferenceManager.getDefaultSharedPreferences(this).getString(VKSdk.PREF_TOKEN, null)
        if (token.isNullOrEmpty()) {
            setResult(RESULT_CANCELED)
        } else {
            setResult(RESULT_OK, Intent().putExtra(VKSdk.EXTRA_TOKEN, token))
        }
        finish()
    }
}
