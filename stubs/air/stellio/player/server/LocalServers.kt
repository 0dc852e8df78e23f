/*
 * Stand-in for the player's own servers, which can't be had here: the store and themes API
 * (StellioApiService), the key server (StellioApi.checkCode, restoreKey, checkBoundTheme), the
 * cover API (CoverService), the lyrics WebSocket (LyricsLoader), the marketing dialogs API
 * (DialogApiClient), the theme files of the store (skin packages the build makes), the VK site
 * pages the VK plugin loads (AbsWebViewController.siteUrl) and track files on VK's audio CDN.
 * One small HTTP server on 127.0.0.1 with an ephemeral port answers from the data files under
 * data/ and points the code's base addresses at itself through system properties. The key server
 * stand-in always refuses, and nothing here reports a purchase.
 */
package air.stellio.player.server

import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.concurrent.thread

object LocalServers {
    private var baseUrl: String? = null

    /** Messages posted to the feedback endpoint, as their form fields, oldest first. */
    val feedback: MutableList<Map<String, String>> = CopyOnWriteArrayList()

    /** Counts of dialog events by "views:<id>" or "clicks:<id>". */
    val dialogEvents: MutableMap<String, Int> = ConcurrentHashMap()

    private class Request(val method: String, val path: String, val query: Map<String, String>,
                          val form: Map<String, String>, val headers: Map<String, String>)

    private class Response(val code: Int, val type: String, val body: ByteArray)

    /**
     * Starts the server once and returns its address, such as "http://127.0.0.1:41234". Later
     * calls return the same address.
     */
    @Synchronized
    fun start(): String {
        baseUrl?.let { return it }
        val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        val base = "http://127.0.0.1:${server.localPort}"
        thread(isDaemon = true, name = "local-servers") {
            while (true) {
                val socket = server.accept()
                thread(isDaemon = true, name = "local-servers-connection") { serve(socket, base) }
            }
        }
        System.setProperty("stellio.api.url", "$base/api/")
        System.setProperty("stellio.license.url", "$base/license/")
        System.setProperty("stellio.lyrics.url", "${base.replace("http:", "ws:")}/lyrics")
        System.setProperty("marketing.api.url", "$base/marketing")
        System.setProperty("stellio.vk.url", "$base/vk")
        System.setProperty("stellio.vk.mobile.url", "$base/mvk")
        baseUrl = base
        return base
    }

    private fun serve(socket: Socket, base: String) = socket.use {
        socket.soTimeout = 60000
        val input = socket.getInputStream().buffered()
        val output = socket.getOutputStream()
        val request = try {
            readRequest(input)
        } catch (e: IOException) {
            return@use
        } ?: return@use
        if (request.headers["upgrade"].equals("websocket", ignoreCase = true) && request.path == "/lyrics") {
            serveLyricsSocket(request, input, output, base)
            return@use
        }
        val response = try {
            route(request, base)
        } catch (e: Exception) {
            error(500, e.toString())
        }
        val head = "HTTP/1.1 ${response.code} ${if (response.code < 400) "OK" else "Error"}\r\n" +
                "Content-Type: ${response.type}\r\nContent-Length: ${response.body.size}\r\n" +
                "Connection: close\r\n\r\n"
        output.write(head.toByteArray(Charsets.ISO_8859_1))
        output.write(response.body)
        output.flush()
    }

    private fun route(r: Request, base: String): Response = when {
        r.path == "/api/staticApi/getApkUrls6" -> json(data("apk_urls.json", base))
        r.path == "/api/staticApi/getStellioStoreData" -> wrapped(data("store.json", base))
        r.path == "/api/staticApi/getMonetization" -> wrapped(data("monetization.json", base))
        // The VK page script is the maker's own code, which no data file here holds.
        r.path.startsWith("/api/staticApi/getAnalytics") -> error(404, "no page script on this server")
        r.path == "/api/cover.search" -> searchCovers(r.form, base)
        r.path == "/api/cover.load_img" -> loadImage(r.form, base)
        // Key server: every code, key and bound theme is refused.
        r.path.startsWith("/license/") && r.method == "POST" -> json(JSONObject().put("response", false).toString())
        r.path == "/marketing/api/dialogs/" -> dialogs(r, base)
        r.path == "/marketing/api/sendMessage" -> {
            feedback.add(r.form)
            json(JSONObject().put("response", 1).toString())
        }
        // A theme file named in apk_urls.json, such as "jblack-21-b6.stellio": the skin package the build made for it.
        r.path.startsWith("/themes/") -> LocalServers::class.java.getResourceAsStream(
                "/air/stellio/player/server/data/themes/${r.path.removePrefix("/themes/").substringBefore('-')}.stellio")
                ?.use { Response(200, "application/octet-stream", it.readBytes()) } ?: error(404, "no such theme")
        r.path.startsWith("/img/") -> image(r.path.removePrefix("/img/"), r.query["s"]?.toIntOrNull())
        // VK's audio CDN: a track file, here a short silent WAV whose length in seconds the name gives.
        r.path.startsWith("/vkcdn/") -> track(r.path.removePrefix("/vkcdn/").substringBefore('.').toIntOrNull())
        r.path == "/vk/edit" || r.path == "/mvk/edit" ->
            Response(200, "text/html; charset=utf-8", data("vk_personal.html", base).toByteArray())
        else -> error(404, "not found: ${r.path}")
    }

    /** The cover groups whose artist, album and track hold every word asked for, up to limit. */
    private fun searchCovers(form: Map<String, String>, base: String): Response {
        val asked = listOfNotNull(form["artist"], form["track"], form["album"]).flatMap { words(it) }
        val groups = JSONArray(data("covers.json", base))
        val found = (0 until groups.length()).map { groups.getJSONObject(it) }.filter { group ->
            val text = words("${group.optString("artist")} ${group.optString("album")} ${group.optString("track")}")
            asked.isNotEmpty() && text.containsAll(asked)
        }
        val resize = form["resize"]?.toIntOrNull()
        if (form["one_cover_track"] == "true") {
            val url = found.firstOrNull()?.getJSONArray("cover")?.getJSONObject(0)?.getJSONArray("img")?.optString(0)
                    ?: return error(404, "cover not found")
            return json(JSONObject().put("response", sized(url, resize, base)).toString())
        }
        val limit = form["limit"]?.toIntOrNull() ?: found.size
        val result = JSONArray()
        found.take(limit).forEach {
            result.put(JSONObject().put("title", it.getString("title")).put("cover", it.getJSONArray("cover")))
        }
        return json(JSONObject().put("response", result).toString())
    }

    /** The address of the image at url, resized to resize pixels. */
    private fun loadImage(form: Map<String, String>, base: String): Response {
        val url = form["url"] ?: return error(400, "url is missing")
        return json(JSONObject().put("response", sized(url, form["resize"]?.toIntOrNull(), base)).toString())
    }

    private fun sized(url: String, size: Int?, base: String): String {
        val own = url.substringBefore('?')
        val image = if (own.startsWith("$base/img/")) own else "$base/img/loaded_${Integer.toHexString(url.hashCode())}.png"
        return if (size != null) "$image?s=$size" else image
    }

    /** A placeholder picture: one solid square whose colour comes from the name, size pixels wide. */
    private fun image(name: String, size: Int?): Response {
        val side = (size ?: 300).coerceIn(16, 1200)
        val picture = BufferedImage(side, side, BufferedImage.TYPE_INT_RGB)
        val graphics = picture.createGraphics()
        graphics.color = Color.getHSBColor((name.hashCode() and 0xFFFF) / 65535f, 0.55f, 0.8f)
        graphics.fillRect(0, 0, side, side)
        graphics.dispose()
        val bytes = ByteArrayOutputStream()
        ImageIO.write(picture, "png", bytes)
        return Response(200, "image/png", bytes.toByteArray())
    }

    /** A mono 16-bit 8 kHz WAV of silence, seconds long (404 without a length). */
    private fun track(seconds: Int?): Response {
        if (seconds == null || seconds !in 1..60) return error(404, "no such track")
        val data = 8000 * 2 * seconds
        val bytes = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        bytes.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(data)
        return Response(200, "audio/wav", bytes.array())
    }

    /**
     * Dialogs of the app named by app_id, in the language asked for (English otherwise). Dialogs
     * that are not live are listed only with show=all. A post with a method counts that event.
     */
    private fun dialogs(r: Request, base: String): Response {
        val event = r.form["method"]
        if (event != null) {
            val key = "$event:${r.form["dialog_id"]}"
            val count = dialogEvents.merge(key, 1) { a, b -> a + b }
            return json(JSONObject().put("response", count).toString())
        }
        val appId = r.query["app_id"]
        val lang = r.query["lang"]?.lowercase()
        val showAll = r.query["show"] == "all"
        val all = JSONArray(data("dialogs.json", base))
        val items = JSONArray()
        for (i in 0 until all.length()) {
            val dialog = all.getJSONObject(i)
            if (dialog.has("app_id") && dialog.get("app_id").toString() != appId) continue
            if (!showAll && !dialog.optBoolean("active")) continue
            val content = dialog.getJSONObject("content")
            val texts = content.optJSONObject(lang ?: "en") ?: content.optJSONObject("en")
                    ?: content.getJSONObject(content.keys().next())
            val item = JSONObject(dialog.toString())
            item.remove("content")
            item.remove("app_id")
            item.remove("active")
            texts.keys().forEach { item.put(it, texts.get(it)) }
            items.put(item)
        }
        return json(JSONObject().put("items", items).toString())
    }

    /**
     * Lyrics WebSocket: after the handshake, one text message answers the query q with every song
     * whose artist, title and album hold all its words, then the socket waits for the client to
     * close it.
     */
    private fun serveLyricsSocket(r: Request, input: InputStream, output: OutputStream, base: String) {
        val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((r.headers["sec-websocket-key"] + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        output.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray(Charsets.ISO_8859_1))
        val q = r.query["q"] ?: ""
        val asked = words(q)
        val songs = JSONArray(data("lyrics.json", base))
        val found = JSONArray()
        for (i in 0 until songs.length()) {
            val song = songs.getJSONObject(i)
            val text = words("${song.optString("artist")} ${song.optString("title")} ${song.optString("album")}")
            if (asked.isNotEmpty() && text.containsAll(asked)) {
                found.put(JSONObject(song.toString()).put("id", i + 1))
            }
        }
        val message = JSONObject().put("method", r.query["method"]).put("q", q).put("response", found)
        writeFrame(output, 0x81, message.toString().toByteArray())
        // Frames from the client are read and dropped until it closes the socket.
        try {
            while (true) {
                val first = input.read()
                if (first == -1) return
                val second = input.read()
                var length = (second and 0x7F).toLong()
                if (length == 126L) length = readNumber(input, 2)
                else if (length == 127L) length = readNumber(input, 8)
                val skip = length + if (second and 0x80 != 0) 4 else 0
                for (i in 0 until skip) if (input.read() == -1) return
                if (first and 0x0F == 0x08) {
                    writeFrame(output, 0x88, ByteArray(0))
                    return
                }
            }
        } catch (e: IOException) {
            // The client dropped the socket.
        }
    }

    private fun writeFrame(output: OutputStream, head: Int, payload: ByteArray) {
        output.write(head)
        when {
            payload.size < 126 -> output.write(payload.size)
            payload.size < 65536 -> {
                output.write(126)
                output.write(payload.size shr 8)
                output.write(payload.size and 0xFF)
            }
            else -> {
                output.write(127)
                for (shift in 56 downTo 0 step 8) output.write((payload.size.toLong() shr shift).toInt() and 0xFF)
            }
        }
        output.write(payload)
        output.flush()
    }

    private fun readNumber(input: InputStream, bytes: Int): Long {
        var result = 0L
        repeat(bytes) { result = (result shl 8) or input.read().toLong() }
        return result
    }

    private fun readRequest(input: InputStream): Request? {
        val requestLine = readLine(input) ?: return null
        val parts = requestLine.split(' ')
        if (parts.size < 2) return null
        val headers = HashMap<String, String>()
        while (true) {
            val line = readLine(input) ?: break
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            if (colon > 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
        }
        val length = headers["content-length"]?.toIntOrNull() ?: 0
        val body = ByteArray(length)
        var read = 0
        while (read < length) {
            val n = input.read(body, read, length - read)
            if (n == -1) break
            read += n
        }
        val target = parts[1]
        val form = if (headers["content-type"]?.startsWith("application/x-www-form-urlencoded") == true)
            decodeForm(String(body, 0, read, Charsets.UTF_8)) else emptyMap()
        return Request(parts[0], target.substringBefore('?'), decodeForm(target.substringAfter('?', "")), form, headers)
    }

    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b == -1) return if (line.size() == 0) null else line.toString("ISO-8859-1")
            if (b == '\n'.code) return line.toString("ISO-8859-1").trimEnd('\r')
            line.write(b)
        }
    }

    private fun decodeForm(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    /** Lower-case words of s; "ft" (what the cover search sends for "&") is no word. */
    private fun words(s: String): List<String> =
            s.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() && it != "ft" }

    /** A data file, from the class path or else from the data folder, with {base} filled in. */
    private fun data(name: String, base: String): String {
        val stream = LocalServers::class.java.getResourceAsStream("/air/stellio/player/server/data/$name")
        val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }
                ?: File(System.getProperty("stellio.server.data", "stubs/air/stellio/player/server/data"), name).readText()
        return text.replace("{base}", base)
    }

    private fun wrapped(payload: String) = json("{\"response\": $payload}")

    private fun json(text: String) = Response(200, "application/json; charset=utf-8", text.toByteArray())

    private fun error(code: Int, message: String) =
            Response(code, "application/json; charset=utf-8", JSONObject().put("error", message).toString().toByteArray())
}
