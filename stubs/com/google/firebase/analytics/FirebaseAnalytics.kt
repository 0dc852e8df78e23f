// Stand-in for Firebase Analytics: the served SDK needs a configured Firebase project, which can't
// be had here. Events and user properties go to the log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        Log.d("Analytics", "$name $params")
    }

    fun setUserProperty(name: String, value: String?) {
        Log.d("Analytics", "user property $name = $value")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
