package air.stellio.player.store

import air.stellio.player.host.LocalServerTest
import air.stellio.player.App
import air.stellio.player.Datas.enums.ResolvedLicense
import air.stellio.player.MainActivity
import air.stellio.player.Services.CommonReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import android.content.Intent
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The licence worked out at start, the ads that follow from it, and the install referrer. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["air.stellio.player.server"])
class LicenceAndAdsTest : LocalServerTest() {
    @Test
    fun unpaidStartKeepsAdsUntilALicenceIsResolved() {
        App.pref.edit().putInt("session_num", 5).commit()
        // Set by Android for an installed app; PlayingService loads the BASS plug-ins from it.
        App.instance.applicationInfo.nativeLibraryDir = java.io.File(App.instance.dataDir, "lib").apply { mkdirs() }.path
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Only the start-up check sets it: the store owns nothing, so it resolves Locked.
        StoreJobsTest.waitFor { App.instance.resolvedLicense != null }
        assertEquals(ResolvedLicense.Locked, App.instance.resolvedLicense)
        assertNotNull(activity.adController)
        assertEquals(1, activity.createAdBanner { it }.count().blockingGet())
        // Billing reporting a purchase is simulated here, in the test, only.
        activity.onLicenseResolved(ResolvedLicense.Unlocked)
        assertNull(activity.adController)
        assertEquals(0, activity.createAdBanner { it }.count().blockingGet())
    }

    @Test
    fun installReferrerStoresOnlyTheUtmParamsAndKeepsEarlierOnes() {
        val app = RuntimeEnvironment.getApplication()
        fun send(referrer: String) {
            app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.packageName)
                    .putExtra("referrer", java.net.URLEncoder.encode(referrer, "UTF-8")))
            shadowOf(Looper.getMainLooper()).idle()
        }
        send("utm_source=google&utm_medium=cpc&gclid=x&utm_term=")
        assertEquals(mapOf("utm_source" to "google", "utm_medium" to "cpc"), CommonReceiver.getStoredUtmParams())
        send("utm_medium=mail")
        assertEquals(mapOf("utm_source" to "google", "utm_medium" to "mail"), CommonReceiver.getStoredUtmParams())
    }
}
