/*
 * Holds one marketing dialog parsed from server JSON and decides whether it may be shown now.
 * parseJson turns the "items" array into instances, and the JSON constructor fills the display
 * fields and the optional conditions from "depends". needShowRightNow checks those conditions in
 * order against a DataSupplier and the installed apps, and returns false at the first one that
 * fails. Instances pass between components as Parcelables, which write and read their fields in
 * one fixed order.
 */
package io.marketing.dialogs

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import org.json.JSONObject

class MarketingDialogData : Parcelable {
    val id: Int
    val buttonEvents: String
    var userEvents: String? = null
        private set

    /**
     * Set only when the JSON interval is an Int; a missing value or one of another type leaves it
     * null.
     */
    var interval: Int? = null
        private set
    var title: String? = null
        private set
    var imageUrl: String? = null
        private set
    var text: String? = null
        private set
    var buttonText: String? = null
        private set
    var buttonUrl: String? = null
        private set
    /**
     * Comes from the caller's lang argument rather than from the dialog JSON.
     */
    var language: String = "en"
        private set

    /**
     * The keys title, img, text, button_text and id are required, and getString or getInt throw
     * JSONException when one is absent; the other keys are optional and fall back to an empty
     * string or null.
     */
    constructor(o: JSONObject, lang: String) {
        language = lang
        title = o.getString("title")
        imageUrl = o.getString("img")
        text = o.getString("text")
        buttonText = o.getString("button_text")
        buttonUrl = o.optString("button_url")
        id = o.getInt("id")
        buttonEvents = o.optString("button_events")
        userEvents = o.optString("user_events")
        interval = o.opt("interval") as? Int
        // Passing null as the fallback keeps these fields null when the key is missing, so
        // needShowRightNow treats them as unset.
        installSource = o.optString("install_source", null)
        licenseType = o.optString("license_type", null)

        // Without a depends object every condition stays null, and needShowRightNow then checks
        // only the license and install source fields.
        val depends = o.optJSONObject("depends")
        if (depends != null) {
            // has() is checked first, so an absent key means no constraint, while a present
            // non-numeric value reads as 0.
            daysFromInstall = if (depends.has("day_from_install")) depends.optInt("day_from_install") else null
            trial = if (depends.has("trial")) depends.optBoolean("trial") else null
            version = if (depends.has("version")) depends.optString("version") else null

            // Each array is copied into a list; an absent array leaves its list null, and
            // needShowRightNow skips a null list.
            depends.optJSONArray("apps")?.let { arr ->
                val apps = ArrayList<String>(arr.length())
                for (i in 0 until arr.length()) {
                    apps.add(arr.optString(i))
                }
                this.apps = apps
            }
            // A missing key gives an empty string, which needShowRightNow treats like any value
            // other than "and".
            noAppsCondition = depends.optString("no_apps_condition")
            depends.optJSONArray("no_apps")?.let { arr ->
                val apps = ArrayList<String>(arr.length())
                for (i in 0 until arr.length()) {
                    apps.add(arr.optString(i))
                }
                this.noApps = apps
            }

            depends.optJSONArray("lang")?.let { arr ->
                val langs = ArrayList<String>(arr.length())
                for (i in 0 until arr.length()) {
                    langs.add(arr.optString(i))
                }
                this.langs = langs
            }
        }
    }

    override fun toString(): String {
        return "MarketingDialogData(id=$id, title = $title)"
    }

    /**
     * The order here must match the Parcel constructor exactly; a new field has to be written and
     * read at the same position in both.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(language)
        dest.writeString(title)
        dest.writeString(imageUrl)
        dest.writeString(text)
        dest.writeString(buttonText)
        dest.writeString(buttonUrl)
        dest.writeInt(id)
        dest.writeString(buttonEvents)
        dest.writeStringList(apps)
        dest.writeStringList(noApps)
        dest.writeStringList(langs)
        // writeValue keeps null distinct from a real value for these nullable fields.
        dest.writeValue(daysFromInstall)
        dest.writeValue(trial)
        dest.writeString(version)
        dest.writeString(userEvents)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Conditions from the depends object; null means the condition is not applied.
     */
    private var apps: ArrayList<String>? = null
    private var noApps: ArrayList<String>? = null
    private var langs: ArrayList<String>? = null
    private var daysFromInstall: Int? = null
    private var trial: Boolean? = null
    private var version: String? = null
    private var noAppsCondition: String? = null
    private var licenseType: String? = null
    private var installSource: String? = null

    /**
     * Reads the fields back in the same order writeToParcel wrote them.
     */
    constructor(`in`: Parcel) {
        language = `in`.readString()
        title = `in`.readString()
        imageUrl = `in`.readString()
        text = `in`.readString()
        buttonText = `in`.readString()
        buttonUrl = `in`.readString()
        id = `in`.readInt()
        buttonEvents = `in`.readString()
        apps = `in`.createStringArrayList()
        noApps = `in`.createStringArrayList()
        langs = `in`.createStringArrayList()
        // readValue restores the boxed value, or null, that writeValue stored.
        daysFromInstall = `in`.readValue(Int::class.java.classLoader) as Int?
        trial = `in`.readValue(Boolean::class.java.classLoader) as Boolean?
        version = `in`.readString()
        userEvents = `in`.readString()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MarketingDialogData> =
            object : Parcelable.Creator<MarketingDialogData> {
                override fun createFromParcel(source: Parcel): MarketingDialogData =
                    MarketingDialogData(source)

                override fun newArray(size: Int): Array<MarketingDialogData?> =
                    arrayOfNulls(size)
            }

        /**
         * Throws JSONException when the text is not a JSON object or has no items array.
         */
        fun parseJson(json: String, lang: String): ArrayList<MarketingDialogData> {
            return parseItems(JSONObject(json), lang)
        }

        /**
         * Every item gets the same lang; one malformed item throws and discards the whole list.
         */
        fun parseItems(o: JSONObject, lang: String): ArrayList<MarketingDialogData> {
            val dialogs = o.getJSONArray("items")
            val result = ArrayList<MarketingDialogData>(dialogs.length())
            repeat(dialogs.length()) {
                val dialog = dialogs.getJSONObject(it)
                result.add(MarketingDialogData(dialog, lang))
            }
            return result
        }
    }

    /**
     * day is the caller's count of days since install. Example: a dialog with day_from_install 3,
     * trial true and apps [x] is rejected at day 2. At day 5 it is rejected if the trial state is
     * 0; otherwise it is shown only if x is installed or blocked and the license checks pass.
     */
    fun needShowRightNow(day: Int, dataSupplier: DataSupplier, appContext: Context): Boolean {
        val currentLang = dataSupplier.getLanguage()
        langs?.let { langs ->
            if (langs.isNotEmpty() && langs.none { AppUtils.isSameLanguage(currentLang, it) }) {
                Log.d("marketing_dialog", "false because of current lang = $currentLang")
                return false
            }
        }
        daysFromInstall?.let { daysFromInstall ->
            if (daysFromInstall > day) {
                Log.d("marketing_dialog", "false because of DAY from install $daysFromInstall needToBe <= $day")
                return false
            }
        }
        trial?.let { needTrial ->
            val trialState = dataSupplier.getTrialState()
            // Trial state 0 fails when a trial is required, and 1 fails when it is not; any other
            // state value passes either way.
            if (needTrial && trialState == 0 || !needTrial && trialState == 1) {
                Log.d("marketing_dialog", "false because of trial $trial")
                return false
            }
        }
        // A blocked app counts as installed in both the apps and the noApps checks.
        val isInstalled: (String) -> Boolean = { appContext.isAppInstalled(it) || dataSupplier.isAppBlocked(it) }
        apps?.let { apps ->
            if (apps.isNotEmpty() && apps.none(isInstalled)) {
                Log.d("marketing_dialog", "false because of app is NOT installed $apps")
                return false
            }
        }
        noApps?.let { noApps ->
            if (noApps.isNotEmpty()) {
                // The default mode rejects only when every listed app is installed, e.g. [a, b]
                // with only a installed still passes; with "and" a single installed app rejects.
                if (noAppsCondition != "and") {
                    if (noApps.all(isInstalled)) {
                        Log.d("marketing_dialog", "false because of app is installed $noApps")
                        return false
                    }
                } else {
                    if (noApps.any(isInstalled)) {
                        return false
                    }
                }
            }
        }
        version?.let { vers ->
            if (vers.length >= 5 && !isVersionInRange(vers, dataSupplier, appContext)) {
                Log.d("marketing_dialog", "false because of version = $version")
                return false
            }
        }
        // A license type set on the dialog must equal the supplier's value.
        if (!licenseType.isNullOrEmpty() && licenseType != dataSupplier.getLicenseType())
            return false
        return installSource.isNullOrEmpty() || installSource == dataSupplier.getLicenseType()
    }

    /**
     * Parses a range written as an edge character, the from bound, ';', the to bound and another
     * edge character. '[' or ']' makes that bound inclusive, any other edge character makes it
     * exclusive, and -1 leaves the bound open. Example: "[100;200)" accepts versions 100 through
     * 199, and "(-1;300]" accepts anything up to 300.
     */
    private fun isVersionInRange(
        versionString: String, dataSupplier: DataSupplier, context: Context
    ): Boolean {
        val firstEqualScope = versionString[0] == '['
        val lastEqualScope = versionString[versionString.length - 1] == ']'
        val indexOfSemicolon = versionString.indexOf(';')
        // The semicolon must sit at index 2 or later, so at least one character lies between the
        // opening edge and it.
        if (indexOfSemicolon < 2)
            return false
        val currentVersion: Int
        val fromVersion: Int
        val toVersion: Int
        // Only a NumberFormatException from parsing the bounds is caught; a non-numeric bound,
        // e.g. "[a;5]", makes the range check fail.
        try {
            currentVersion = dataSupplier.getAppVersion(context)
            fromVersion = versionString.substring(1, indexOfSemicolon).toInt()
            toVersion = versionString.substring(indexOfSemicolon + 1, versionString.length - 1).toInt()
        } catch (e: NumberFormatException) {
            Log.e("marketing_dialog", "error to compare versions", e)
            return false
        }
        Log.d("marketing_dialog", "fromVersion = $fromVersion toVersion = $toVersion currentVersion = $currentVersion firstEqualScope = $firstEqualScope lastEqualScope = $lastEqualScope")
        if (fromVersion != -1) {
            if (firstEqualScope) {
                // '[' makes fromVersion inclusive
                if (currentVersion < fromVersion) {
                    return false
                }
            } else {
                // Exclusive lower bound: with from 100, version 100 is rejected and 101 is
                // accepted.
                if (currentVersion <= fromVersion) {
                    return false
                }
            }
        }
        if (toVersion != -1) {
            if (lastEqualScope) {
                // ']' makes toVersion inclusive
                if (currentVersion > toVersion) {
                    return false
                }
            } else {
                // Exclusive upper bound: with to 200, version 200 is rejected and 199 is accepted.
                if (currentVersion >= toVersion) {
                    return false
                }
            }
        }
        return true
    }
}
