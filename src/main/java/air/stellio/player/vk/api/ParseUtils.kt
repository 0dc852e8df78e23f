package air.stellio.player.vk.api

import air.stellio.player.Apis.ApiParser
import air.stellio.player.Apis.StellioApi
import org.json.JSONArray
import org.json.JSONObject

fun <T> createParser(clazz: Class<T>, vararg path: String) = ApiParser<T>(
    parser = StellioApi.moshi.adapter(clazz),
    ignoreFields = true,
    path = *path
)

fun <T : Any> wrappedParser(
    clazz: Class<T>,
    vararg path: String
): (String) -> T = { result: String ->
    createParser(
        clazz,
        path = *path
    ).parse(result) ?: throw NullPointerException("result is null")
}

fun <T : Any> JSONArray.parseListWithIndex(
    parse: JSONArray.(Int) -> T?
): ArrayList<T> = ArrayList<T>(
    length()
).also { res: ArrayList<T> ->
    for (i in 0 until length()) {
        val obj = parse.invoke(this, i)
        if (obj != null) res.add(obj)
    }
}

fun <T : Any> JSONArray.parseList(
    parse: (JSONObject) -> T?
): ArrayList<T> = parseListWithIndex { i ->
    parse.invoke(getJSONObject(i))
}
