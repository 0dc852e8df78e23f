package air.stellio.player.vk.api

class MobileVkWebViewController : BaseVkWebViewController() {
    override val initialUrl: String
        get() = "https://m.vk.com/edit?act=personal"

    override val jsInterfaceName: String
        get() = "Stellio"

    /**
     * The WebView is enabled only while authPending is true.
     */
    override val isWebViewEnabled: Boolean
        get() = authPending

    private var authPending: Boolean = false

    /**
     * Only m.vk.com pages count as valid.
     */
    override fun isValidPage(url: String?) = url != null && url.contains("m.vk.com")
}
