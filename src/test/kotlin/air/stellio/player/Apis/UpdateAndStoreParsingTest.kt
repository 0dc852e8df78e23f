/*
 * Checks three readers of server answers against JSON written inline: findThemeVersion choosing a
 * theme build for the player's version, ApiParser reading a Moshi-adapted value found at a path of
 * keys, and localize picking one text from a map of language codes. Each test builds its own input
 * and asserts on the returned value.
 */
package air.stellio.player.Apis

import air.stellio.player.Apis.models.StoreConfig
import air.stellio.player.Apis.models.localize
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The theme update check, the store's monetization answer and its translated texts. */
@RunWith(RobolectricTestRunner::class)
class UpdateAndStoreParsingTest {

    @Test
    fun themeUpdateIsTheNewestBuildThisPlayerRuns() {
        // The builds carry fromVersion thresholds of 500 and 100, and the url_21 field is the one
        // these answers expect back.
        val json = """{"response": {"redline": [
            {"fromVersion": 500, "url_21": "b40-21", "url_19": "b40-19"},
            {"fromVersion": 100, "url_21": "b34-21", "url_19": "b34-19"}]}}"""
        // The name "Redline" still finds the "redline" key, and version 500 meets the 500
        // threshold.
        assertEquals("b40-21", findThemeVersion(json, "Redline", 500))
        // 499 falls short of 500, so the build from 100 is chosen; below every threshold, or for a
        // theme with no key, the result is null.
        assertEquals("b34-21", findThemeVersion(json, "redline", 499))
        assertNull(findThemeVersion(json, "redline", 99))
        assertNull(findThemeVersion(json, "jblack", 500))
    }

    @Test
    fun storeConfigParsesUnderItsPathAndRejectsUnknownFields() {
        val adapter = Moshi.Builder().build().adapter(StoreConfig::class.java)
        val json = """{"response": {"config": {"show_buy_in_app_62": true, "hightlight_store": 1,
            "prices_from_site": [{"lang": "ru", "amount": 249, "currency": "rub", "old_price": 0, "sale": 0}]},
            "none": null, "text": "{\"hightlight_store\": 2}"}}"""
        // The second argument false makes the parser strict; the keys after it are walked in order
        // down to the object that is read, here with "hightlight_store" spelled as the server
        // sends it.
        val config = ApiParser(adapter, false, "response", "config").parse(json)!!
        assertEquals(true, config.isShowBuyInApp)
        assertEquals(1, config.highlightStore)
        assertEquals(249.0, config.pricesFromSite!![0].amount, 0.0)
        assertNull(config.saleInApp)
        // A JSON null at the path and an absent key both give null instead of an exception.
        assertNull(ApiParser(adapter, false, "response", "none").parse(json))
        assertNull(ApiParser(adapter, false, "response", "missing").parse(json))

        val unknown = """{"response": {"config": {"hightlight_store": 3, "new_field": 1}}}"""
        // With true the unknown "new_field" is skipped, while the strict parser below must throw
        // JsonDataException.
        assertEquals(3, ApiParser(adapter, true, "response", "config").parse(unknown)!!.highlightStore)
        try {
            ApiParser(adapter, false, "response", "config").parse(unknown)
            fail("an unknown field must fail the strict parser")
        } catch (expected: JsonDataException) {
        }
        // A string at the path is read as a JSON string, not as the object it spells.
        assertEquals("{\"a\": 1}", ApiParser(Moshi.Builder().build().adapter(String::class.java), false, "s")
                .parse("""{"s": "{\"a\": 1}"}"""))
    }

    @Test
    fun storeTextsPickThePlayerLanguageThenEnglishThenTheFirst() {
        val texts = """{"de": "Hallo", "en": "Hello", "ru": "Привет"}"""
        // "ru-RU" finds "ru" through its language part, while "fr" has no entry and takes "en";
        // without "en" the first entry, "de", is used.
        assertEquals("Привет", texts.localize("ru-RU"))
        assertEquals("Hello", texts.localize("fr"))
        assertEquals("Hallo", """{"de": "Hallo", "ru": "Привет"}""".localize("fr"))
        // Text that is not a JSON object comes back unchanged; null and an empty object both give
        // an empty string.
        assertEquals("Plain", "Plain".localize("ru"))
        assertEquals("", (null as String?).localize("ru"))
        assertEquals("", "{}".localize("ru"))
    }
}
