// Stand-in for Firebase Performance's OkHttp wrapper: the served SDK needs a configured Firebase
// project. The call runs as it is, unmeasured.
package com.google.firebase.perf.network

import okhttp3.Call
import okhttp3.Response

object FirebasePerfOkHttpClient {
    @JvmStatic
    fun execute(call: Call): Response = call.execute()
}
