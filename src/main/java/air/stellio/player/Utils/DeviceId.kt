/*
 * Provides a device identifier that stays fixed once created. The first call builds it and stores
 * it in App.pref under device_id, and later calls return the stored value. A name-based UUID from
 * the IMEI is used only below Android Q, when there is no Android id and READ_PHONE_STATE is
 * granted. In every other case, or if that lookup throws, a random UUID is stored.
 */
package air.stellio.player.Utils

import air.stellio.player.App
import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import androidx.core.content.ContextCompat
import java.nio.charset.Charset
import java.util.UUID

/**
 * Raw Settings.Secure value, which may be null.
 */
val androidId: String?
    @SuppressLint("HardwareIds")
    get() = Settings.Secure.getString(App.instance.contentResolver, Settings.Secure.ANDROID_ID)

val deviceId: String
    @SuppressLint("HardwareIds", "MissingPermission")
    get() {
        val pref = App.pref
        pref.getString("device_id", null)?.let { return it }

        val secureId = androidId
        var id: String? = null

        try {
            // The IMEI is only used when no Android id is available
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && TextUtils.isEmpty(secureId)) {
                if (ContextCompat.checkSelfPermission(
                        App.instance,
                        Manifest.permission.READ_PHONE_STATE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    val tm =
                        App.instance.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

                    val tmDevice = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        tm.imei
                    } else {
                        tm.deviceId
                    }

                    id = if (tmDevice != null) {
                        // nameUUIDFromBytes is deterministic, so the same IMEI always yields the
                        // same id.
                        UUID.nameUUIDFromBytes(tmDevice.toByteArray(Charset.forName("utf8")))
                            .toString()
                    } else null
                }
            }
        } catch (e: Exception) {
            e.reportOrPrint()
        }

        val reuseIdentifier = id ?: UUID.randomUUID().toString()
        App.pref.edit().putString("device_id", reuseIdentifier).apply()
        return reuseIdentifier
    }
