package io.marketing.dialogs

import okhttp3.FormBody
import okhttp3.RequestBody

/**
 * Form parameters of a POST request, kept in the order they were put. A repeated key replaces the
 * earlier value.
 */
class RequestParams {
    private val params = LinkedHashMap<String, String>()

    fun put(key: String, value: Any) {
        params[key] = value.toString()
    }

    fun toRequestBody(): RequestBody {
        val body = FormBody.Builder()
        for ((key, value) in params) {
            body.add(key, value)
        }
        return body.build()
    }
}
