// Stand-in for the app's server, which can't be had: its /twt?mode=… endpoint, in memory, on localhost.
// main(port, secret, base:Display Name:password[:admin]...)
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.util.Date
import java.util.Locale
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.ResponseBody.Companion.toResponseBody

class TwtServer(private val secret: String, users: List<String>) {
    private class User(val base: String, var name: String, val password: String, val admin: Boolean, var seen: Long = 0)
    private class Upload(val name: String, val type: String, val bytes: ByteArray)

    private val users = users.map { it.split(":").let { p -> User(p[0], p[1], p[2], p.getOrNull(3) == "admin") } }
    private val sessions = HashMap<String, User>()
    private val messages = mutableListOf<Map<String, Any?>>()
    private val files = HashMap<Any?, Upload>()
    private val journal = mutableListOf<LocalDate>() // the date of each call served
    private var nextId = 1L

    // The default executor serves one exchange at a time, so the state needs no locks.
    fun start(port: Int): HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/twt") { ex ->
            val (code, type, body) = serve(ex)
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(code, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    private fun serve(ex: HttpExchange): Triple<Int, String, ByteArray> {
        val fields = form(ex.requestURI.rawQuery)
        val uploads = mutableListOf<Upload>()
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val body = ex.requestBody.readBytes()
        if (type.startsWith("multipart/")) MultipartReader(body.toResponseBody(type.toMediaType())).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"]!!
                if ("filename=" !in disposition) fields[disposition.substringAfter("name=\"").substringBefore("\"")] = part.body.readUtf8()
                else uploads += Upload(disposition.substringAfter("filename=\"").substringBefore("\""), part.headers["Content-Type"] ?: "application/octet-stream", part.body.readByteArray())
            }
        } else if ("urlencoded" in type) fields += form(String(body))
        journal += LocalDate.now()
        val mode = fields["mode"] ?: ""
        val user = sessions[ex.requestHeaders.getFirst("X-Session-Token")]
        if (user == null) return when (mode) {
            "initial" -> this.users.find { it.password == fields["password"] }?.let { found ->
                val token = UUID.randomUUID().toString()
                sessions[token] = found
                json(200, "token" to token, "username" to found.name, "baseUser" to found.base, "isAdmin" to found.admin,
                    "messages" to messages, "names" to this.users.associate { it.base to it.name }, "online" to online())
            } ?: fail(401)
            "macro_media" -> if (fields["secret"] != secret) fail(403) else {
                uploads.forEach { post("Macro", "macro", null, it) }
                json(200, "stored" to uploads.size)
            }
            else -> fail(401)
        }
        return when (mode) {
            "poll" -> {
                if (fields["ping"] == "1") user.seen = System.currentTimeMillis()
                json(200, "messages" to messages.filter { it["id"] as Long > fields["min_id"]!!.toLong() }, "online" to online())
            }
            "" -> if (fields["message"] == null && uploads.isEmpty()) fail(400)
                else json(200, "id" to post(user.name, user.base, fields["message"], uploads.firstOrNull()))
            "media" -> files[fields["path"]]?.let { Triple(200, it.type, it.bytes) } ?: fail(404)
            "delete_msg" -> {
                val message = messages.find { it["id"] == fields["message_id"]?.toLongOrNull() } ?: return fail(404)
                if (message["sender_base_user"] != user.base && !user.admin) return fail(403)
                messages.remove(message)
                files.remove(message["media_path"])
                json(200)
            }
            "clear" -> when {
                !user.admin -> fail(403)
                fields["target"] == "messages" -> { messages.clear(); files.clear(); json(200) }
                fields["target"] == "journal" -> { journal.clear(); json(200) }
                else -> fail(400)
            }
            "update_name" -> if (fields["new_name"].isNullOrBlank()) fail(400) else {
                user.name = fields["new_name"]!!
                json(200)
            }
            "purge_journal_log" -> {
                if (!user.admin) return fail(403)
                val date = try { LocalDate.parse(fields["date"]) } catch (e: DateTimeParseException) { return fail(400) }
                val before = journal.size
                journal.removeAll { !it.isAfter(date) }
                json(200, "purged" to before - journal.size)
            }
            "ai_ask" -> {
                // A plain stand-in reply, made from the request.
                val request = Gson().fromJson(String(body), Map::class.java)
                json(200, "text" to "You asked \"${request["message"]}\" after ${(request["history"] as List<*>).size} turns.")
            }
            else -> fail(400)
        }
    }

    private fun post(name: String, base: String, text: String?, upload: Upload?): Long {
        val id = nextId++
        val path = upload?.let { "media/$id/${it.name}" }
        if (path != null) files[path] = upload
        messages += mapOf("id" to id, "sender_name" to name, "sender_base_user" to base,
            "month_label" to SimpleDateFormat("EEEE, d MMMM yyyy", Locale.US).format(Date()),
            "time_label" to SimpleDateFormat("hh:mm a", Locale.US).format(Date()), "content_text" to text,
            "media_path" to path, "media_type" to upload?.type, "file_name" to upload?.name)
        return id
    }

    private fun online() = users.filter { System.currentTimeMillis() - it.seen < 30_000 }.map { it.name }

    private fun fail(code: Int) = json(code, "error" to code)

    private fun json(code: Int, vararg pairs: Pair<String, Any?>) = Triple(code, "application/json", Gson().toJson(mapOf(*pairs)).toByteArray())

    private fun form(text: String?) = (text ?: "").split("&").filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }.toMutableMap()
}

fun main(args: Array<String>) {
    TwtServer(args[1], args.drop(2)).start(args[0].toInt())
    println("Stand-in server on http://localhost:${args[0]}/")
}
