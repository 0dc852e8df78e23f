// Stand-in for the VK SDK's result callback (sign-in is not rebuilt; see VKSdk).
package air.stellio.player.vk.sdk

import air.stellio.player.vk.sdk.api.VKError

interface VKCallback<RESULT> {
    fun onResult(res: RESULT?)

    fun onError(error: VKError?)
}
