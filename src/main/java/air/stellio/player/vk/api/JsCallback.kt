/*
 * Declares two calls: one carries a request id, the other an optional parameter and a fingerprint.
 */
package air.stellio.player.vk.api

interface JsCallback {

    fun onJsCall(requestId: String)

    fun onJsCallWithParam(param: String?, fingerprint: String)
}
