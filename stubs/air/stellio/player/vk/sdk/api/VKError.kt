// Stand-in for the VK SDK's error (sign-in is not rebuilt; see VKSdk).
package air.stellio.player.vk.sdk.api

class VKError(val errorMessage: String?)
