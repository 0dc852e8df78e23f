/*
 * Keeps the signed-in VK account as a lazily loaded singleton, stored as Moshi JSON in
 * securePreferences under one key. getInstance reads and caches it on the first call. updateFrom
 * fills the fields, saves them, reports authorization to analytics and prefetches the avatar.
 * clear swaps in a blank account and saves it, which overwrites the stored data.
 */
package air.stellio.player.vk.data

import air.stellio.player.Apis.StellioApi
import air.stellio.player.App
import air.stellio.player.Helpers.securePreferences
import air.stellio.player.vk.api.model.Profile

import android.net.Uri
import android.text.TextUtils

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.request.ImageRequest
import com.squareup.moshi.Json

import java.io.IOException

class VkAccount {
    @field:Json(name = "userId")
    var userId: Long = 0
        private set

    @field:Json(name = "access_token")
    private var accessToken: String? = null

    @field:Json(name = "display_name")
    lateinit var displayName: String

    @field:Json(name = "avatar_url")
    lateinit var avatarUrl: String

    /**
     * A missing, empty or whitespace-only token counts as absent.
     */
    val hasAccessToken: Boolean
        get() = !(accessToken.isNullOrBlank())

    fun save() {
        val data = StellioApi.moshi
                .adapter(VkAccount::class.java)
                .toJson(this)
        securePreferences.put(storageKey, data)
    }

    fun updateFrom(profile: Profile, accessToken: String, userId: Long) {
        // Null profile values become empty strings, so both lateinit properties are set before
        // save serializes them.
        displayName = if (profile.name == null) "" else profile.name.orEmpty()
        profile.sex.ordinal

        avatarUrl = if (profile.avatarUrl == null) "" else profile.avatarUrl.orEmpty()
        this.accessToken = accessToken
        this.userId = userId

        save()
        logAuthorization(userId)

        //вытаскиваем аватарку сразу
        val imagePipeline = Fresco.getImagePipeline()
        // The request only warms Fresco's bitmap cache, with a null caller context, and its result
        // is not awaited.
        imagePipeline.prefetchToBitmapCache(ImageRequest.fromUri(Uri.parse(avatarUrl)), null)
    }

    companion object {
        private var storageKey = "vk_account_data4"

        private var current: VkAccount? = null

        fun getInstance(): VkAccount {
            // After the first call the cached instance is reused, so later reads never go back to
            // securePreferences unless clear replaces it.
            if (current == null) {
                val data = securePreferences[storageKey]
                var vkAccount = VkAccount()
                if (!TextUtils.isEmpty(data)) {

                    // If parsing throws IOException or returns null, the account stays blank:
                    // userId 0 and no token.
                    try {
                        vkAccount = StellioApi.moshi
                                .adapter(VkAccount::class.java)
                                .fromJson(data!!) ?: VkAccount()
                    } catch (e: IOException) {
                    }

                }

                current = vkAccount
            }
            return current!!
        }

        fun clear() {
            current = VkAccount()
            current?.save()
        }

        fun logAuthorization(userId: Long) {
            // Reports "true" for a nonzero userId and "false" for 0.
            App.analyticManager.setUserProperty("vk_authorization", (userId != 0L).toString())
        }
    }

}
