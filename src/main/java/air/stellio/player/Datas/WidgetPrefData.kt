/*
 * Holds the display settings of one widget type, read from SharedPreferences under keys that start
 * with widgetKey. The constructor fills every field through reload, and callers run reload again
 * to pick up later edits. The defaults in the field initializers match the ones reload falls back
 * on, so a field reads the same whether its key is missing or was never loaded. Colours are packed
 * ARGB ints.
 */
package air.stellio.player.Datas

import android.content.SharedPreferences
import android.graphics.Color

/**
 * The settings of one home-screen widget type, stored under "<widgetKey>_<field>" by its
 * WPref…Activity. Fonts are font family names, formats "%s" patterns. Text sizes are offsets added to each widget's own base size; info types pick
 * what a line shows (NotifPrefActivity.getInfoText, 11 = "N of M").
 */
class WidgetPrefData(pref: SharedPreferences, val widgetKey: String) {
    var buttonsColor = Color.WHITE
    var iconColor = Color.WHITE
    /**
     * Alpha 0xAA is 170 of 255, a black background about two thirds opaque.
     */
    var backgroundColor = Color.argb(0xAA, 0, 0, 0)
    var coverTintColor = Color.GRAY
    var showCover = true

    var titleBold = true
    var titleItalic = false
    var titleFont: String? = null
    /**
     * Stored as an int and widened to Float by reload; 0 means no offset from the widget's base
     * size.
     */
    var titleSize = 0f
    var titleColor = Color.WHITE
    var titleInfoType = 0

    var artistBold = false
    var artistItalic = false
    var artistFont: String? = null
    var artistSize = 0f
    var artistColor = Color.LTGRAY
    var artistInfoType = 1

    var countBold = false
    var countItalic = false
    var countFont: String? = null
    var countSize = 0f
    var countColor = Color.LTGRAY
    var countInfoType = 11

    var additional1Prefix = ""
    var additional1Suffix = ""
    var additional1Format: String? = null
    var additional1Type = 2
    /**
     * Unlike the title, artist and count sizes, the two additional line sizes stay Int.
     */
    var additional1TextSize = 0
    var additional1Color = Color.LTGRAY

    var additional2Prefix = ""
    var additional2Suffix = ""
    var additional2Format: String? = null
    var additional2Type = 3
    var additional2TextSize = 0
    var additional2Color = Color.LTGRAY

    /**
     * This block comes after every field declaration, so the values it loads are not overwritten
     * by the field initializers, which run in declaration order.
     */
    init {
        reload(pref)
    }

    /**
     * For example, widgetKey "w4x1" and field "titleColor" give the key "w4x1_titleColor".
     */
    fun key(field: String) = "${widgetKey}_$field"

    /** Reads every field again, so a change made in the widget's settings screen shows up. */
    fun reload(pref: SharedPreferences) {
        // getInt and getBoolean throw ClassCastException when a key holds a value of another type,
        // so the settings screen must store each key with the type read here.
        buttonsColor = pref.getInt(key("buttonsColor"), Color.WHITE)
        iconColor = pref.getInt(key("iconColor"), Color.WHITE)
        backgroundColor = pref.getInt(key("backgroundColor"), Color.argb(0xAA, 0, 0, 0))
        coverTintColor = pref.getInt(key("coverTintColor"), Color.GRAY)
        showCover = pref.getBoolean(key("showCover"), true)

        titleBold = pref.getBoolean(key("titleBold"), true)
        titleItalic = pref.getBoolean(key("titleItalic"), false)
        titleFont = pref.getString(key("titleFont"), null)
        titleSize = pref.getInt(key("titleSize"), 0).toFloat()
        titleColor = pref.getInt(key("titleColor"), Color.WHITE)
        titleInfoType = pref.getInt(key("titleInfoType"), 0)

        artistBold = pref.getBoolean(key("artistBold"), false)
        artistItalic = pref.getBoolean(key("artistItalic"), false)
        artistFont = pref.getString(key("artistFont"), null)
        artistSize = pref.getInt(key("artistSize"), 0).toFloat()
        artistColor = pref.getInt(key("artistColor"), Color.LTGRAY)
        artistInfoType = pref.getInt(key("artistInfoType"), 1)

        countBold = pref.getBoolean(key("countBold"), false)
        countItalic = pref.getBoolean(key("countItalic"), false)
        countFont = pref.getString(key("countFont"), null)
        countSize = pref.getInt(key("countSize"), 0).toFloat()
        countColor = pref.getInt(key("countColor"), Color.LTGRAY)
        countInfoType = pref.getInt(key("countInfoType"), 11)

        // getString is nullable to Kotlin, and the elvis keeps the prefix and suffix fields
        // non-null.
        additional1Prefix = pref.getString(key("additional1Prefix"), "") ?: ""
        additional1Suffix = pref.getString(key("additional1Suffix"), "") ?: ""
        additional1Format = pref.getString(key("additional1Format"), null)
        additional1Type = pref.getInt(key("additional1Type"), 2)
        additional1TextSize = pref.getInt(key("additional1TextSize"), 0)
        additional1Color = pref.getInt(key("additional1Color"), Color.LTGRAY)

        additional2Prefix = pref.getString(key("additional2Prefix"), "") ?: ""
        additional2Suffix = pref.getString(key("additional2Suffix"), "") ?: ""
        additional2Format = pref.getString(key("additional2Format"), null)
        additional2Type = pref.getInt(key("additional2Type"), 3)
        additional2TextSize = pref.getInt(key("additional2TextSize"), 0)
        additional2Color = pref.getInt(key("additional2Color"), Color.LTGRAY)
    }
}
