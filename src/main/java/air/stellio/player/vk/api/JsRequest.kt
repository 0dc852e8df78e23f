/*
 * Builds a text call for the page script from a method name, comma-joined arguments and optional
 * trailing arguments. Equality and hashing cover all three strings. withParams and withEndParams
 * each replace their part and return the same object, so calls can be chained before build joins
 * the parts.
 */
package air.stellio.player.vk.api

class JsRequest(val method: String) {
    var params = ""
        private set
    var endParams = ""
        private set

    /**
     * Example: JsRequest("get").withParams(5, "x").withEndParams(true) builds get/5,x,true,
     * because the quotes and escapes added by quoteString are stripped again here.
     */
    fun build() = method + "/" + stripEscapes(params) + stripEscapes(endParams)

    /** Names the request in the page script's callback, so its result finds the request again. */
    val fingerprint: String
        get() = method + "_" + Integer.toHexString(hashCode())

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as JsRequest

        if (method != other.method) return false
        if (params != other.params) return false
        if (endParams != other.endParams) return false

        return true
    }

    /**
     * Equal requests hash alike, so they also share one fingerprint, and setting params afterwards
     * changes both values.
     */
    override fun hashCode(): Int {
        var result = method.hashCode()
        result = 31 * result + params.hashCode()
        result = 31 * result + endParams.hashCode()
        return result
    }

    override fun toString(): String {
        return "JsRequest(method=$method, params='$params', endParams='$endParams')"
    }

    // Joins the values with commas, strings are quoted
    private fun formatParams(params: Array<out Any?>): String {
        val result = StringBuilder()
        if (params.isNotEmpty()) {
            for (i in params.indices) {
                val param = params[i]
                // Null becomes null and numbers stay bare here; only strings get quoted.
                var paramString = param.toString()
                if (param is String) {
                    paramString = quoteString(paramString)
                }
                result.append(paramString)
                if (i < params.size - 1) {
                    result.append(",")
                }
            }
        }

        return result.toString()
    }

    fun withParams(vararg p: Any?): JsRequest {
        this.params = formatParams(p)

        return this
    }

    fun withEndParams(vararg p: Any?): JsRequest {
        this.endParams = formatParams(p)
        // The leading comma lets the tail follow params directly in build.
        if (this.endParams.isNotEmpty()) this.endParams = "," + this.endParams

        return this
    }

    private fun stripEscapes(input: String) = input.replace("\\\"", "").replace("\\n", "")
            .replace("\"", "")

    private fun quoteString(input: String) = "\"" + input.replace("\n", "\\n")
            .replace("\"", "\\\"") + "\""
}
