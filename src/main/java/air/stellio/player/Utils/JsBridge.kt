package air.stellio.player.Utils

import air.stellio.player.vk.api.JsCallback
import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * класс реализующий интерфейс взаимодействия с js из java
 */
object JsBridge : WebBridge {
    /**
     * добавление JS функции на страницу
     * @param webview вебвью, в котором надо вызвать
     * @param webViewController обработчик результата
     */
    fun attach(webview: WebView, webViewController: JsCallback) {
        // Добавим интерфейс и его обработчик
        webview.addJavascriptInterface(JsCallbackHandler(webViewController), "android")
    }

    /**
     * Обработчки JS коллбэка
     */
    class JsCallbackHandler(val instance: JsCallback) {

        /**
         * Обработчик вызова корневой JS фунции, которая возвращает результат
         * @param json - результат, который передаётся обработчику
         */
        @JavascriptInterface
        fun onDataInitialized(json: String) {
            // Called by page script through the "android" object. WebView runs these calls on a
            // background thread, not the main thread.
            instance.onJsCall(json)
        }

        /**
         * Обработчик вызова произвольной JS фунции, которая возвращает результат
         * @param action - экшн, для которого возвращается рез-т
         * @param fingerprint - отпечаток, который передаётся обработчику
         */
        @JavascriptInterface
        fun onGetResult(action: String?, fingerprint: String) {
            // action can be null when the script passes null or undefined. It is forwarded
            // unchanged.
            instance.onJsCallWithParam(action, fingerprint)
        }
    }
}
