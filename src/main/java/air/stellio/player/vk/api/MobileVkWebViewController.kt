/*
 * Points a cookie-less controller at the mobile site's personal settings page, and accepts as
 * valid only pages under the mobile site address.
 */
package air.stellio.player.vk.api

class MobileVkWebViewController : BaseVkWebViewController() {
    override val initialUrl: String
        get() = siteUrl(true) + "/edit?act=personal"

    override val jsInterfaceName: String
        get() = "Stellio"

    override val isWebViewEnabled: Boolean
        get() = authPending

    private var authPending: Boolean = false

    /**
     * Only pages of the mobile site count as valid.
     */
    override fun isValidPage(url: String?) = url != null && url.startsWith(siteUrl(true))
}
