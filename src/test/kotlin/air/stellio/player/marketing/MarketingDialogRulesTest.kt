/*
 * Tests the marketing dialog library's rules against a DataSupplier whose answers the test sets.
 * needShowRightNow is checked condition by condition and across version ranges, and parseJson is
 * shown to drop a whole list over one malformed item. MarketingDialogManager and AppUtils are
 * checked against a private preferences file: the shown ids, the interval between dialogs, the
 * first open, and the intents that ask for a dialog.
 */
package air.stellio.player.marketing

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import io.marketing.dialogs.AppUtils
import io.marketing.dialogs.DataSupplier
import io.marketing.dialogs.MarketingDialogData
import io.marketing.dialogs.MarketingDialogManager
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The player's side of the conditions, as the test sets it. */
internal class TestDataSupplier(val lang: String = "en", val trial: Int = 0, val license: String? = null,
                               val version: Int = 150, val blocked: Set<String> = emptySet()) : DataSupplier {
    override fun getLanguage() = lang
    override fun getTrialState() = trial
    /**
     * Only the packages in blocked report as blocked.
     */
    override fun isAppBlocked(packageName: String) = packageName in blocked
    override fun isSupported(packageName: String) = true
    /**
     * Every package reports installed version 0.
     */
    override fun getInstalledVersion(packageName: String) = 0
    override fun getAppVersion(context: Context) = version
    override fun getLicenseType() = license
    /**
     * Does nothing, so no check here records a dialog as shown.
     */
    override fun markShown() = Unit
}

/** Which marketing dialog may show, and the record of the ones shown. */
@RunWith(RobolectricTestRunner::class)
class MarketingDialogRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A separate preferences file, cleared at the start of the throttle test.
     */
    private val prefs = context.getSharedPreferences("marketing_test", 0)

    /**
     * Every dialog has id 4; extra is spliced in before depends with its own leading comma, so
     * top-level keys such as license_type can be added.
     */
    private fun dialog(depends: String, extra: String = "") = MarketingDialogData(JSONObject(
            """{"id": 4, "title": "t", "img": "", "text": "x", "button_text": "b" $extra, "depends": $depends}"""), "en")

    @Test
    fun everyConditionThatIsSetMustPass() {
        val s = TestDataSupplier()
        assertTrue(dialog("{}").needShowRightNow(0, s, context))
        assertFalse(dialog("""{"lang": ["ru"]}""").needShowRightNow(0, s, context))
        // The regional tag ru-RU passes a ["ru"] list.
        assertTrue(dialog("""{"lang": ["ru"]}""").needShowRightNow(0, TestDataSupplier(lang = "ru-RU"), context))
        assertFalse(dialog("""{"day_from_install": 3}""").needShowRightNow(2, s, context))
        // With day_from_install 3, day 2 fails and day 3 passes, so the bound counts its own day.
        assertTrue(dialog("""{"day_from_install": 3}""").needShowRightNow(3, s, context))
        assertFalse(dialog("""{"trial": true}""").needShowRightNow(0, s, context))
        assertFalse(dialog("""{"trial": false}""").needShowRightNow(0, TestDataSupplier(trial = 1), context))
        // trial true needs trial state 1, and trial false fails for state 1.
        assertTrue(dialog("""{"trial": true}""").needShowRightNow(0, TestDataSupplier(trial = 1), context))

        // app.a becomes an installed package for the apps checks.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "app.a" })
        val blockedB = TestDataSupplier(blocked = setOf("app.b"))
        assertFalse(dialog("""{"apps": ["app.c"]}""").needShowRightNow(0, s, context))
        assertTrue(dialog("""{"apps": ["app.c", "app.a"]}""").needShowRightNow(0, s, context))
        // By default no_apps passes here because app.b is missing; blocking app.b makes it fail,
        // and "and" fails because app.a is installed.
        assertTrue(dialog("""{"no_apps": ["app.a", "app.b"]}""").needShowRightNow(0, s, context))
        assertFalse(dialog("""{"no_apps": ["app.a", "app.b"]}""").needShowRightNow(0, blockedB, context))
        assertFalse(dialog("""{"no_apps": ["app.a", "app.b"], "no_apps_condition": "and"}""").needShowRightNow(0, s, context))

        assertFalse(dialog("{}", """, "license_type": "google"""").needShowRightNow(0, s, context))
        assertTrue(dialog("{}", """, "license_type": "google"""").needShowRightNow(0, TestDataSupplier(license = "google"), context))
        // install_source "site" fails even with a google licence.
        assertFalse(dialog("{}", """, "install_source": "site"""").needShowRightNow(0, TestDataSupplier(license = "google"), context))
    }

    @Test
    fun versionRangesHonourTheirBrackets() {
        fun shows(range: String, version: Int) =
                dialog("""{"version": "$range"}""").needShowRightNow(0, TestDataSupplier(version = version), context)
        // [ includes its bound and ( excludes it: [100;200) passes 100 but not 99 or 200.
        assertTrue(shows("[100;200)", 100))
        assertFalse(shows("[100;200)", 99))
        assertFalse(shows("[100;200)", 200))
        assertFalse(shows("(100;200]", 100))
        assertTrue(shows("(100;200]", 200))
        assertFalse(shows("(100;200]", 201))
        assertTrue(shows("[-1;-1)", 1))
        // A bound that is not a number, or an empty one, fails the range.
        assertFalse(shows("[10;x]", 50))
        assertFalse(shows("[;200]", 50))
    }

    @Test
    fun oneMalformedItemDropsTheWholeList() {
        val good = """{"id": 1, "title": "t", "img": "", "text": "x", "button_text": "b", "interval": 5.5}"""
        val list = MarketingDialogData.parseJson("""{"items": [$good]}""", "en")
        assertEquals(1, list[0].id)
        // A non-whole interval such as 5.5 becomes null and does not fail the item.
        assertNull(list[0].interval)
        try {
            // The second item has no texts, so the whole list throws JSONException.
            MarketingDialogData.parseJson("""{"items": [$good, {"id": 2, "title": "t"}]}""", "en")
            fail("a dialog without its texts must fail the list")
        } catch (expected: JSONException) {
        }
    }

    @Test
    fun shownDialogsAreRecordedAndThrottleTheNext() {
        prefs.edit().clear().commit()
        // With cleared preferences nothing has been shown yet, so the interval has elapsed.
        assertTrue(MarketingDialogManager.isIntervalElapsed(prefs, 60_000))
        MarketingDialogManager.markDialogShown(5, prefs)
        MarketingDialogManager.markDialogShown(9, prefs)
        assertEquals(setOf(5, 9), MarketingDialogManager.getShownDialogIds(prefs))
        assertFalse(MarketingDialogManager.isIntervalElapsed(prefs, 60_000))
        assertTrue(MarketingDialogManager.isIntervalElapsed(prefs, 0))
        prefs.edit().putString("show_dialog_ids_0", "3,x,7,3").commit()
        // The ids are stored as comma-separated text; x is skipped and the repeated 3 collapses in
        // the set.
        assertEquals(setOf(3, 7), MarketingDialogManager.getShownDialogIds(prefs))

        assertTrue(MarketingDialogManager.isFirstOpen(prefs))
        // The first call returns true and records the open, so the second returns false.
        assertFalse(MarketingDialogManager.isFirstOpen(prefs))
        assertEquals(0, AppUtils.getDaysFromInstall(prefs, false))

        // A dialog asked for by an intent forces a fresh list; an intent without one is ignored.
        prefs.edit().putLong("check_dialog_last_time", 1).commit()
        assertNull(AppUtils.parseIntent(Intent().putExtra("other", 1), prefs))
        // A dialog_id given as the text "12" comes back as 12 and clears the last-check time,
        // which forces a fresh fetch.
        assertEquals(null to 12, AppUtils.parseIntent(Intent().putExtra("dialog_id", "12"), prefs))
        assertFalse(prefs.contains("check_dialog_last_time"))
        assertEquals("market://details?id=app.a", AppUtils.createLinkIntent("app.a").data.toString())
    }
}
