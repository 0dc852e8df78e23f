/*
 * Pairs a message string with extras; each put method writes into one shared Bundle and returns
 * the builder so calls can chain.
 */
package air.stellio.player.Datas.v

import android.os.Bundle

class MessageBundleBuilder(
    val message: String
) {

    private var createdBundle: Bundle? = null

    /**
     * The Bundle is created on first read and reused afterwards, so reading this without any put
     * still yields an empty Bundle.
     */
    val bundle: Bundle
        get() = createdBundle ?: Bundle().also { createdBundle = it }

    fun putBoolean(key: String, value: Boolean): MessageBundleBuilder {
        bundle.putBoolean(key, value)
        return this
    }

    fun putInt(key: String, value: Int): MessageBundleBuilder {
        bundle.putInt(key, value)
        return this
    }

    fun putIntegerArrayList(key: String, list: ArrayList<Int>?): MessageBundleBuilder {
        bundle.putIntegerArrayList(key, list)
        return this
    }
}
