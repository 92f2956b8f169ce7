// Stand-in for the app's own HTTP API server, used by tests and the start class.
// It serves the endpoints the app calls on 127.0.0.1 (ephemeral port); every answer is computed
// from the data in stubs/apiserver/api-data.json, the request and the clock.
package apiserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Collections

object ApiServer {
    lateinit var data: JsonObject
    val liveLogs: MutableList<Map<String, String>> = Collections.synchronizedList(mutableListOf())
    val users: MutableMap<String, MutableMap<String, String?>> = Collections.synchronizedMap(linkedMapOf())

    private val talkStarts: MutableMap<String, Instant> = Collections.synchronizedMap(mutableMapOf())
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val jst = ZoneId.of("Asia/Tokyo")
    private var url: String? = null

    /** While set, every request is answered 503 with no body, as by a server under maintenance. */
    @Volatile var down = false

    @Synchronized
    fun start(): String {
        url?.let { return it }
        if (!::data.isInitialized) data = load()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}/"
        System.setProperty("api.base.url", base)
        url = base
        return base
    }

    @Synchronized
    fun reset() {
        data = load()
        users.clear()
        talkStarts.clear()
        liveLogs.clear()
        down = false
    }

    private fun load(): JsonObject =
        File("stubs/apiserver/api-data.json").reader(Charsets.UTF_8).use { gson.fromJson(it, JsonObject::class.java) }

    // One live of an event, with its position in the event's list. Values are looked up in the live,
    // then in its event, then in the data's live_defaults.
    private class Found(val event: JsonObject, val live: JsonObject, val index: Int) {
        val id: String get() = live["id"].asString
        val eventId: String get() = event["id"].asString
        val before: List<Found> get() = lives(event).take(index)

        fun el(key: String): JsonElement? =
            listOf(live, event, data.getAsJsonObject("live_defaults") ?: JsonObject())
                .firstNotNullOfOrNull { it[key]?.takeUnless { e -> e.isJsonNull } }

        fun s(key: String): String? = el(key)?.asString
        fun b(key: String): Boolean = el(key)?.asBoolean ?: false
        fun i(key: String): Int = el(key)?.asInt ?: 0
        fun time(key: String): Instant = LocalDateTime.parse(s(key), timeFormat).atZone(jst).toInstant()
    }

    private fun events(): List<JsonObject> = data.getAsJsonArray("events").map { it.asJsonObject }

    private fun lives(event: JsonObject): List<Found> =
        event.getAsJsonArray("lives").mapIndexed { i, l -> Found(event, l.asJsonObject, i) }

    private fun allLives(): List<Found> = events().flatMap { lives(it) }

    private fun find(id: String?): Found? = allLives().firstOrNull { it.id == id }

    private fun msg(key: String): JsonElement? = data.getAsJsonObject("messages")[key]

    private fun error(key: String): Map<String, Any?> = mapOf("error" to msg(key))

    // ---- HTTP plumbing ----

    private fun handle(ex: HttpExchange) {
        try {
            val (status, body) = if (down) 503 to null else try {
                route(ex)
            } catch (e: Exception) {
                500 to mapOf("error" to e.toString())
            }
            if (body == null) {
                ex.sendResponseHeaders(status, -1)
            } else {
                val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
                ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
                ex.sendResponseHeaders(status, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
        } finally {
            ex.close()
        }
    }

    private fun form(text: String?): Map<String, String> =
        text.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val kv = it.split("=", limit = 2)
            URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        }

    private fun route(ex: HttpExchange): Pair<Int, Any?> {
        val key = ex.requestMethod + " " + ex.requestURI.path
        val id = key.substringAfterLast('/')
        val q = form(ex.requestURI.rawQuery)
        val f = if (ex.requestMethod == "POST") form(ex.requestBody.readBytes().toString(Charsets.UTF_8)) else emptyMap()
        return when {
            key == "GET /v1/system/check" -> 200 to mapOf("mode" to data["mode"])
            key == "POST /v1/user/register" -> register(ex, f)
            key == "POST /v1/user/login" -> login(ex)
            key == "GET /v1/user/info" -> userInfo(ex)
            key == "GET /v1/talk/mine" -> mine(ex)
            key.startsWith("GET /v1/talk/video/") -> video(ex, id)
            key == "GET /v1/talk/waitinfo" -> waitInfo(q)
            key == "GET /v1/talk/kycwaitinfo" -> 200 to mapOf("result" to kycWait(find(q["live_id"])))
            key == "GET /v1/talk/informationwaitinfo" -> 200 to mapOf("result" to infoWait(find(q["live_id"])))
            key.startsWith("GET /v1/talk/info/") -> talkInfo(id)
            key == "GET /v1/talk/unit" -> unit(ex, q)
            key == "POST /v1/livelog/android" -> {
                liveLogs.add(f)
                200 to null
            }
            else -> 404 to mapOf("error" to "not found")
        }
    }

    // ---- authentication ----

    // Claims of the ID token in X-Authorization (payload only, no signature check); null when the
    // token does not decode, has no email or is expired.
    private fun claims(ex: HttpExchange): JsonObject? = try {
        val payload = ex.requestHeaders.getFirst("X-Authorization")!!.split(".")[1]
        val c = gson.fromJson(String(Base64.getUrlDecoder().decode(payload), Charsets.UTF_8), JsonObject::class.java)
        val exp = c["exp"]?.asLong
        if (c["email"] == null || (exp != null && exp * 1000 < System.currentTimeMillis())) null else c
    } catch (e: Exception) {
        null
    }

    private fun forceUpdate(ex: HttpExchange): Map<String, Any?> {
        val version = ex.requestHeaders.getFirst("X-App-Version-Android")?.trim()?.toIntOrNull()
        val update = data.getAsJsonObject("update")
        return if (version != null && version < data["min_app_version"].asInt) {
            mapOf("force_update" to true, "title" to update["title"], "message" to update["message"], "url" to update["url"])
        } else {
            mapOf("force_update" to null, "title" to null, "message" to null, "url" to null)
        }
    }

    // ---- user endpoints ----

    private fun register(ex: HttpExchange, f: Map<String, String>): Pair<Int, Any?> {
        val c = claims(ex) ?: return 200 to error("bad_token")
        val email = c["email"].asString
        if (data.getAsJsonArray("blocked_emails").any { it.asString == email }) {
            return 200 to mapOf("error" to data["blocked_message"])
        }
        val user = users.getOrPut(email) { linkedMapOf() }
        user["last_name"] = c["family_name"]?.asString
        user["first_name"] = c["given_name"]?.asString
        user["email"] = email
        user["fcm_token"] = f["fcm_token"] ?: user["fcm_token"]
        return 200 to mapOf("error" to null)
    }

    private fun login(ex: HttpExchange): Pair<Int, Any?> {
        val c = claims(ex) ?: return 200 to error("bad_token")
        return 200 to if (users.containsKey(c["email"].asString)) mapOf("error" to null) else error("not_registered")
    }

    private fun userInfo(ex: HttpExchange): Pair<Int, Any?> {
        val c = claims(ex) ?: return 401 to error("bad_token")
        val user = users[c["email"].asString] ?: return 401 to error("not_registered")
        val defaults = data.getAsJsonObject("user_defaults") ?: JsonObject()
        val result = mapOf(
            "last_name" to user["last_name"], "first_name" to user["first_name"], "email" to user["email"],
            "image" to defaults["image"], "point" to (defaults["point"] ?: 0)
        )
        return 200 to forceUpdate(ex) + mapOf("result" to result)
    }

    // ---- talk endpoints ----

    private fun finished(f: Found, now: Instant) = f.time("close_time").isBefore(now)

    // End of the talk once it was started by v1/talk/info, else null.
    private fun talkEnd(f: Found): Instant? = talkStarts[f.id]?.plusSeconds(f.el("duration")!!.asLong)

    private fun talkOver(f: Found, now: Instant) = finished(f, now) || talkEnd(f)?.isBefore(now) == true

    private fun utc(t: Instant): String = timeFormat.withZone(ZoneOffset.UTC).format(t)

    private fun seconds(from: Instant, to: Instant): Double = Duration.between(from, to).toMillis() / 1000.0

    private fun alignment(f: Found, now: Instant): String {
        val open = f.time("open_time")
        if (!now.isBefore(f.time("close_time"))) return "終了"
        if (!now.isBefore(open)) return "開催中"
        val minutes = (Duration.between(now, open).seconds + 59) / 60
        return when {
            minutes >= 24 * 60 -> "あと${minutes / (24 * 60)}日"
            minutes >= 60 -> "あと${minutes / 60}時間"
            else -> "あと${minutes}分"
        }
    }

    private fun liveJson(f: Found, now: Instant): Map<String, Any?> = linkedMapOf(
        "auction_id" to f.id, "talk_id" to (f.s("talk_id") ?: f.id),
        "open_time" to f.s("open_time"), "close_time" to f.s("close_time"),
        "published_at" to (f.s("published_at") ?: f.s("open_time")),
        "voice_only" to f.b("voice_only"), "user_voice_only" to f.b("user_voice_only"),
        "duration" to f.s("duration"), "current_price" to f.s("price"), "type" to f.s("type"),
        "remaining_time" to Duration.between(now, f.time("open_time")).seconds.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt(),
        "bid_num" to f.i("bid_num"), "cast_name" to f.s("cast_name"), "campaign_name" to f.s("campaign_name"),
        "alignment_text" to alignment(f, now), "finished" to finished(f, now),
        "pending" to f.b("pending"), "ban" to f.b("ban"), "fraud" to f.b("fraud"),
        "part" to f.s("part"), "image" to f.s("image"), "user_name" to f.s("user_name"),
        "user_image" to f.s("user_image"), "group" to f.s("group"), "information_center" to f.b("information_center")
    )

    private fun mine(ex: HttpExchange): Pair<Int, Any?> {
        val c = claims(ex) ?: return 401 to error("bad_token")
        val now = Instant.now()
        val mine = allLives().filter { it.s("user_email") == c["email"].asString }.sortedBy { it.time("open_time") }
        val next = mine.indexOfFirst { !finished(it, now) }
        val out = linkedMapOf<String, Any?>("result" to mine.map { liveJson(it, now) })
        data.getAsJsonObject("settings").entrySet().forEach { out[it.key] = it.value }
        out["next_index"] = if (next < 0) null else next
        out.putAll(forceUpdate(ex))
        return 200 to out
    }

    private fun video(ex: HttpExchange, id: String): Pair<Int, Any?> {
        val c = claims(ex) ?: return 401 to error("bad_token")
        val f = find(id) ?: return 404 to error("not_found") + mapOf("url" to null)
        val now = Instant.now()
        if (finished(f, now)) return 400 to error("ended") + mapOf("url" to null)
        if (f.b("ban")) return 403 to error("banned") + mapOf("url" to data["ban_url"])
        val result = linkedMapOf(
            "id" to f.id, "user_id" to (f.s("user_id") ?: f.s("user_email") ?: c["email"].asString),
            "cast_id" to f.s("cast_id"), "end_time" to talkEnd(f)?.let { utc(it) }, "event_id" to f.eventId,
            "guide_image" to f.s("guide_image"), "information_wait_count" to (infoWait(f) ?: 0),
            "kyc_wait_count" to (kycWait(f) ?: 0), "information_center" to f.b("information_center"),
            "user_name" to f.s("user_name"), "user_image" to f.s("user_image"), "cast_name" to f.s("cast_name"),
            "cast_image" to f.s("cast_image"), "is_user" to true, "video_mode" to f.s("video_mode"),
            "channel" to f.s("channel"), "channel_kyc" to f.s("channel_kyc"),
            "diff_end_time" to seconds(now, f.time("close_time")), "diff_start_time" to seconds(now, f.time("open_time")),
            "channel_profile" to f.s("channel_profile"),
            "accept_network_quality" to data.getAsJsonObject("settings")["accept_network_quality"],
            "show_network_unstable" to f.b("show_network_unstable"), "ban" to f.b("ban"), "capacity" to f.i("capacity"),
            "is_broadcast" to f.b("is_broadcast"), "campaign_name" to f.s("campaign_name"), "all_cast" to f.b("all_cast")
        )
        return 200 to mapOf("result" to result)
    }

    private fun waitInfo(q: Map<String, String>): Pair<Int, Any?> {
        val f = find(q["live_id"]) ?: return 200 to mapOf("result" to emptyMap<String, Any>(), "suspend" to false)
        val now = Instant.now()
        val ahead = f.before.filter { !talkOver(it, now) }
        val minutes = (ahead.sumOf { it.el("duration")!!.asLong } + 59) / 60
        val info = mapOf(
            "wait_count" to ahead.size + 1, "wait_time_text" to "約${minutes}分",
            "wait_base_text" to "あなたの順番まで約${minutes}分"
        )
        val suspend = q["check_suspend"] == "true" && f.event["suspend"]?.asBoolean == true
        return 200 to mapOf("result" to mapOf(f.eventId to info), "suspend" to suspend)
    }

    private fun kycWait(f: Found?): Int? =
        if (f == null || f.b("kyc_done")) null else 1 + f.before.count { !it.b("kyc_done") }

    private fun infoWait(f: Found?): Int? =
        if (f == null || !f.b("information_center")) null
        else 1 + f.before.count { it.b("information_center") && !it.b("kyc_done") }

    private fun talkInfo(id: String): Pair<Int, Any?> {
        val f = find(id) ?: return 200 to mapOf("result" to mapOf("end_time" to null))
        talkStarts.putIfAbsent(f.id, Instant.now().truncatedTo(ChronoUnit.SECONDS))
        return 200 to mapOf("result" to mapOf("end_time" to utc(talkEnd(f)!!)))
    }

    private fun unit(ex: HttpExchange, q: Map<String, String>): Pair<Int, Any?> {
        claims(ex) ?: return 401 to error("bad_token")
        val list = events().firstOrNull { it["id"].asString == q["event_id"] }?.let { lives(it) }.orEmpty()
        val i = list.indexOfFirst { it.id == q["live_id"] }
        val next = if (i < 0) null else list.getOrNull(i + 1)
        val result = next?.let { mapOf("live_id" to it.id, "channel" to it.s("channel"), "event_id" to it.eventId) }
        return 200 to mapOf("result" to result)
    }
}
