// Stand-in for the VK SDK's access token (sign-in is not rebuilt; see VKSdk).
package air.stellio.player.vk.sdk

class VKAccessToken(val accessToken: String?) {
    override fun toString() = "VKAccessToken(${if (accessToken.isNullOrEmpty()) "empty" else "set"})"
}
