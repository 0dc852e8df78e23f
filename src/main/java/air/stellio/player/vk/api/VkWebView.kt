package air.stellio.player.vk.api

import android.content.Context
import android.webkit.WebSettings
import android.webkit.WebView

/**
 * The hidden WebView that holds a VK page and runs the page script for the controllers.
 */
class VkWebView(context: Context) : WebView(context) {

    /**
     * Readies the view for off-screen work: no scroll bars, no pop-up windows, the page's own cache.
     */
    fun configure() {
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.javaScriptCanOpenWindowsAutomatically = false
        settings.setSupportMultipleWindows(false)
    }
}
