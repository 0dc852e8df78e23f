/*
 * Checks the theme picker, the purchase screens, the store and buy links, the licence check of
 * skin packages, the partner app's setup screen, remote-config defaults, widget analytics and
 * crash reporting, all under Robolectric. Analytics events and crash reports are observed as log
 * messages under the "Analytics" and "Crashlytics" tags. tap finds a view by its text, clicks it
 * and idles the looper. waitFor comes from StoreJobsTest, and time-dependent steps move the
 * looper's clock with idleFor.
 */
package air.stellio.player.store

import air.stellio.player.host.LocalServerTest
import air.stellio.player.Activities.AllInclusiveActivity
import air.stellio.player.Activities.BuyActivity
import air.stellio.player.Dialogs.FAQDialog
import air.stellio.player.Activities.PickThemeActivity
import air.stellio.player.Activities.StoreActivity
import air.stellio.player.Activities.ThemeLicenseChecker
import air.stellio.player.App
import air.stellio.player.Datas.enums.isFullAccess
import air.stellio.player.Helpers.LicenseChecker
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.Utils.Errors
import air.stellio.player.remoteConfig
import air.stellio.player.store.StoreJobsTest.Companion.waitFor
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.marketing.dialogs.DialogUtils
import io.velbevio.VelbevioSetupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Picking the theme, the purchase screens, licences of other packages, the partner app and analytics. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["air.stellio.player.server"])
class ThemeBuyPartnerTest : LocalServerTest() {
    /**
     * A getter, so each use reads the application Robolectric made for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs only the main-looper work that is due now. Delayed work needs idleFor, as in the
     * dark-theme and licence tests.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The visible button showing text, as a person finds it. */
    private fun tap(activity: Activity, text: Int) {
        // Depth-first search that returns the first TextView, in child order, whose text equals
        // the string. If nothing matches, the !! below throws and the test fails.
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == activity.getString(text) -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        find(activity.window.decorView)!!.performClick()
        idle()
    }

    /**
     * Only the message text is kept. Tests match an event by its name prefix and a "key=value"
     * part.
     */
    private fun analytics() = ShadowLog.getLogsForTag("Analytics").map { it.msg }

    /**
     * The "night" qualifier turns on night mode, so the automatic choice follows it to the dark
     * skin.
     */
    @Test
    @Config(qualifiers = "night")
    fun automaticThemeFollowsTheNightWithTheDownloadedDarkSkin() {
        val activity = Robolectric.buildActivity(PickThemeActivity::class.java,
                Intent().putExtra("on_close_to_list", true)).setup().get()
        // At first the light theme is ticked and the automatic option is shown.
        assertTrue(activity.lightTheme.isChecked)
        assertEquals(View.VISIBLE, activity.automatically.visibility)
        // The dark skin is fetched from the server at once.
        waitFor { activity.downloadDisposable == null }
        assertTrue(activity.isJblackInstalled)

        activity.automatically.performClick()
        idle()
        // Choosing automatically unticks the other two options.
        assertEquals(listOf(false, false, true), listOf(activity.lightTheme, activity.darkTheme, activity.automatically).map { it.isChecked })
        // In night mode the automatic choice shows the title in white, 0xFFFFFFFF.
        assertEquals(0xFFFFFFFF.toInt(), activity.textTitle.currentTextColor)

        // Tapping next stores the choice, opens MainActivity and finishes the picker, as the
        // assertions below check.
        tap(activity, R.string.next)
        assertTrue(App.pref.getBoolean("according_night_mode", false))
        assertFalse(App.pref.getBoolean("need_to_show_pick_theme", true))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        assertTrue(analytics().any { it.startsWith("pick_theme_choice") && "choice=automatically" in it })
        // The skin package's style is the app's theme now, with its dark window.
        assertEquals("io.stellio.player.skin.jblack", App.pref.getString("cur_theme_package_1", null))
        // resolveRefs is true, so data holds the resolved colour rather than a resource reference.
        val background = TypedValue().also { App.instance.theme.resolveAttribute(android.R.attr.windowBackground, it, true) }
        assertEquals(0xFF1C1C1E.toInt(), background.data)
        // With the dark skin applied in night mode, the check reports no further theme change.
        assertFalse(App.instance.checkChangeThemeAccordingToNightMode())
    }

    @Test
    fun darkThemeAfterItsFreeWeekOpensTheBuyScreenAndFallsBackToLight() {
        // The dark theme counts as first applied 8 days ago (ONE_DAY is in milliseconds), past the
        // free week the test name refers to.
        App.pref.edit().putLong("dark_theme_applied_first_time", System.currentTimeMillis() - 8 * DialogUtils.ONE_DAY).commit()
        val activity = Robolectric.buildActivity(PickThemeActivity::class.java).setup().get()
        assertEquals(activity.getString(R.string.theme_for_paid), activity.darkThemeSubtitle.text.toString())
        activity.darkTheme.performClick()
        // idleFor moves the clock on by 300 ms and runs the work posted within that time, which a
        // plain idle would leave waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(BuyActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.lightTheme.isChecked)
        assertFalse(activity.darkTheme.isChecked)
        // The title falls back to the light theme's dark text, 0xFF111111.
        assertEquals(0xFF111111.toInt(), activity.textTitle.currentTextColor)
    }

    @Test
    fun purchaseScreensStayUnpaidWithoutBillingAndOpenTheSite() {
        // The "menu" source shows up again in the analytics event as dialogShowSource=menu.
        val buy = Robolectric.buildActivity(BuyActivity::class.java, Intent().putExtra("source", "menu")).setup().get()
        // The price is filled in asynchronously, so the test waits for it.
        waitFor { buy.findViewById<TextView>(R.id.textPrice).text.contains("4.99") }
        assertEquals("1.0", buy.findViewById<TextView>(R.id.textVersion).text.toString())
        buy.purchaseButton().performClick()
        // Billing finds no store app: the person is told, the screen stays and the licence is not full.
        waitFor { ShadowToast.getTextOfLatestToast() == buy.getString(R.string.fnct_not_available) }
        assertFalse(buy.isFinishing)
        assertFalse(App.instance.resolvedLicense.isFullAccess())
        buy.findViewById<View>(R.id.buttonSite).performClick()
        val site = shadowOf(buy).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, site.action)
        // The site intent's data must carry the buy path with a referrer parameter.
        assertTrue(site.dataString, site.dataString!!.contains("player.example/buy?referrer="))
        assertTrue(analytics().any { it.startsWith("buy_screen_shown") && "dialogShowSource=menu" in it })
        buy.findViewById<View>(R.id.faq).performClick()     // the purchase questions only
        idle()
        // The FAQ opened from the buy screen holds a single group, the purchase questions.
        val faq = (buy.supportFragmentManager.findFragmentByTag("FAQDialog") as FAQDialog).requireView()
        assertEquals(1, faq.findViewById<android.widget.ExpandableListView>(R.id.listView).expandableListAdapter.groupCount)

        val all = Robolectric.buildActivity(AllInclusiveActivity::class.java).setup().get()
        // The all-inclusive screen's price comes later as well. The -33% discount label is read
        // once the price is in.
        waitFor { all.findViewById<TextView>(R.id.textPrice).text.contains("9.99") }
        assertEquals("-33%", all.findViewById<TextView>(R.id.textDiscount).text.toString())
        all.purchaseButton().performClick()
        idle()
        assertFalse(all.isFinishing)
        all.findViewById<View>(R.id.buttonSite).performClick()
        assertTrue(shadowOf(all).nextStartedActivity.dataString!!.contains("player.example/buy"))
        assertTrue(analytics().any { it.startsWith("site_purchase_click") && "all_inclusive=true" in it })
    }

    @Test
    fun storeAndBuyLinksEachOpenOneScreen() {
        // Resolves each link through the manifest's intent filters. Each assertion expects exactly
        // one matching activity.
        fun screens(link: String) = app.packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)), 0)
                .map { it.activityInfo.name }
        assertEquals(listOf(BuyActivity::class.java.name), screens("stellio://player/buy_in_app/player"))
        assertEquals(listOf(StoreActivity::class.java.name), screens("stellio://player/store/item/Redline/redline"))
    }

    @Test
    fun skinPackageSignedByAnotherKeyUnlocksNothing() {
        val pkg = "ru.stellio.player.skin.redline"
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            // The package carries a signature unlike the app's own, so owning it must not make the
            // Redline theme purchased.
            signatures = arrayOf(Signature("308201a2"))
        })
        val store = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        // Theme states are filled asynchronously, so the test waits until Redline has one.
        waitFor { store.themeStates["redline"] != null }
        assertNotEquals("purchased", store.themeStates["redline"])
        assertTrue(store.items.isEmpty())

        // The check itself: it asks the package's service and reads only answers naming that package.
        val checker = ThemeLicenseChecker(store.storeData!!.entries.first { it.id == "redline" })
        var result: String? = null
        checker.setCallbacks({ result = "ok" }, { result = it })
        checker.checkLicense()
        // checkLicense starts the package's service, named after the package with ".LService"
        // appended.
        assertEquals(ComponentName(pkg, "$pkg.LService"), shadowOf(app).allStartedServices.last().component)
        // The reply names another package, so the checker ignores it and neither callback runs.
        checker.handleActivityResult(Intent(LicenseChecker.ruAction).putExtra("ru.stellio.player.EXTRA_PACKAGE", "ru.other.app")
                .putExtra("ru.stellio.player.EXTRA_LTYPE", 1).putExtra("ru.stellio.player.EXTRA_CODE", LicenseChecker.codeLicensed))
        assertNull(result)
        // No answer from the package: refused after the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13))
        assertTrue(result.toString(), result!!.endsWith("Connection timeout"))
    }

    @Test
    fun partnerAppOpensItsStorePageOrItselfWithTheUtmParams() {
        val activity = Robolectric.buildActivity(VelbevioSetupActivity::class.java).setup().get()
        tap(activity, R.string.setup)
        // With the partner app not installed, setup opens its store page. The utm parameters are
        // URL-encoded into the referrer.
        assertEquals("market://details?id=io.velbevio&referrer=utm_source%3Dstellio%26utm_medium%3Dintegration",
                shadowOf(activity).nextStartedActivity.dataString)

        // Registering a launcher activity for the partner package makes it look installed, so the
        // second tap opens it instead.
        val launcher = ComponentName("io.velbevio", "io.velbevio.MainActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        tap(activity, R.string.setup)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(launcher, started.component)
        // The launch passes utm_medium as an extra instead of a referrer.
        assertEquals("integration", started.getStringExtra("utm_medium"))
        tap(activity, R.string.close)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun remoteConfigDefaultsWidgetEngagementOncePerHalfMinuteAndCrashReports() {
        // No config server is reached: the app's own defaults hold.
        assertEquals(3L, remoteConfig.getLong("show_dialog_ads_on_session"))
        assertTrue(remoteConfig.getBoolean("ads_banner_show_close"))

        App.instance.applicationInfo.nativeLibraryDir = File(App.instance.dataDir, "lib").apply { mkdirs() }.path
        // The _from_widget extra names the widget the activity was opened from.
        val widgetTap = Intent().putExtra("_from_widget", "Widget4x2")
        val main = Robolectric.buildActivity(MainActivity::class.java, widgetTap).setup()
        // The same widget intent arrives a second time at once, yet only one widget_engagement
        // event is logged.
        main.newIntent(widgetTap)
        assertEquals(1, analytics().count { it.startsWith("widget_engagement") && "name=Widget4x2" in it })

        // Turning an exception into a message also reports it, as the single Crashlytics log entry
        // shows.
        Errors.toErrorMessage(IllegalArgumentException("path must not be null"))
        assertEquals(1, ShadowLog.getLogsForTag("Crashlytics").size)
        // MainActivity is taken down at the end of the test.
        main.pause().stop().destroy()
    }
}
