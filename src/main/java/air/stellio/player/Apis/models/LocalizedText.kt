package air.stellio.player.Apis.models

import io.marketing.dialogs.DialogUtils
import org.json.JSONObject

/**
 * Store texts are either plain or a JSON object of translations ({"en": "...", "ru": "..."});
 * the translation for lang is picked the way screenshots pick theirs. A missing text is "".
 */
fun String?.localize(lang: String): String {
    if (this == null) return ""
    if (!trimStart().startsWith("{")) return this
    val translations = JSONObject(this)
    val langs = translations.keys().asSequence().toList()
    if (langs.isEmpty()) return ""
    return translations.optString(DialogUtils.selectLanguage(lang, langs))
}
