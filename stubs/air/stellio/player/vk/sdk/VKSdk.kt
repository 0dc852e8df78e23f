// Stand-in for the VK Android SDK sign-in (VKSdk), which no registry serves. Sign-in is not rebuilt:
// login opens VKServiceActivity, which hands back the access token kept in the "vk_sdk_access_token"
// setting (or cancels when none is set); onActivityResult turns that result into the callback.
package air.stellio.player.vk.sdk

import air.stellio.player.vk.sdk.api.VKError
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment

object VKSdk {
    const val VK_SDK_REQUEST_CODE = 0xf228
    const val EXTRA_TOKEN = "access_token"
    const val PREF_TOKEN = "vk_sdk_access_token"

    var scopes: List<String> = emptyList()
        private set
    private var context: Context? = null

    @JvmStatic
    fun initialize(context: Context) {
        this.context = context.applicationContext
    }

    @JvmStatic
    fun login(fragment: Fragment, vararg scope: String) {
        scopes = scope.toList()
        fragment.startActivityForResult(Intent(fragment.requireContext(), VKServiceActivity::class.java), VK_SDK_REQUEST_CODE)
    }

    @JvmStatic
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: VKCallback<VKAccessToken>): Boolean {
        if (requestCode != VK_SDK_REQUEST_CODE) return false
        val token = data?.getStringExtra(EXTRA_TOKEN)
        if (resultCode == Activity.RESULT_OK && !token.isNullOrEmpty()) {
            callback.onResult(VKAccessToken(token))
        } else {
            callback.onError(VKError("VK sign-in was cancelled"))
        }
        return true
    }
}
