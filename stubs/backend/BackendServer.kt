/*
 * Stand-in for the VPN's backend (the server behind ApiClient, NetworkProbe and AppUpdater), which
 * cannot be had here. It keeps all its state in memory and serves the same HTTPS API the app calls,
 * with the administrator's side as plain methods (approve or reject an access request, add an
 * invite, reply in chat, disable a device, publish a version ...). Used by the tests and the start
 * command. TLS comes from a PKCS12 keystore made by stubs/backend/setup.sh.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class DeviceView(
    val token: String, val username: String, val name: String, val publicKey: String, val address: String,
    val enabled: Boolean, val rxBytes: Long, val txBytes: Long, val lastHandshakeAt: Long?, val unreadChatCount: Int,
)
data class AccessRequestView(val id: Long, val username: String, val name: String, val publicKey: String, val expiresAt: Long)
data class ChatView(val id: Long, val sender: String, val body: String, val deviceName: String?, val createdAt: Long)
data class LogView(
    val username: String, val deviceName: String, val level: String, val source: String, val message: String,
    val occurredAt: Long, val receivedAt: Long,
)
data class VlessRelay(val host: String, val port: Int)
data class VlessConfig(
    val host: String, val port: Int, val uuid: String, val serverName: String, val publicKey: String,
    val shortId: String, val relays: List<VlessRelay> = emptyList(),
)
data class TurnConfig(val peer: String, val vkLink: String, val streams: Int = 4)

/** An answer with an HTTP status and `{"error": message}`; from admin methods it is just thrown. */
class ApiError(val status: Int, message: String) : RuntimeException(message)

class BackendServer {
    private class Device(val token: String, val username: String, val name: String, val publicKey: String, val address: String) {
        var enabled = true; var rx = 0L; var tx = 0L; var handshakeAt: Long? = null; var readUpTo = 0L
    }
    private class Request(val id: Long, val secret: String, val username: String, val name: String, val publicKey: String, var expiresAt: Long) {
        var status = "pending"; var token: String? = null
    }
    private class Release(val version: String, val sha256: String, val reinstallBelow: Int?, val minVersionCode: Int?, val apk: ByteArray)

    private val random = SecureRandom()
    private val devices = LinkedHashMap<String, Device>()
    private val requests = LinkedHashMap<Long, Request>()
    private val invites = HashSet<String>()
    private val chats = HashMap<String, MutableList<ChatView>>()
    private val logs = ArrayList<LogView>()
    private val userMessages = HashMap<String, String>()
    private var broadcast: String? = null
    private var release: Release? = null
    private var nextId = 1L
    private val noise = ByteArray(64 * 1024).also { random.nextBytes(it) }

    // Tunnel settings handed to every device; the tests may change them.
    val serverPublicKey: String = Base64.getEncoder().encodeToString(bytes(32))
    @Volatile var dns = "10.8.0.1"
    @Volatile var adBlockDns = "94.140.14.14"
    @Volatile var allowedIps = "0.0.0.0/0"
    @Volatile var endpoint = "vpn.example:51820"
    @Volatile var fallbackEndpoints: List<String> = emptyList()
    @Volatile var accessRequestTtlMillis = 15 * 60_000L
    /** null makes /api/device/vless (or /turn) answer 404 with an error. */
    @Volatile var vlessParams: VlessConfig? = VlessConfig(
        "vpn.example", 443, UUID.randomUUID().toString(), "vpn.example",
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(32)), hex(8),
    )
    @Volatile var turnParams: TurnConfig? = TurnConfig("vpn.example:3478", "https://vk.example/call/join/${hex(16)}", 4)

    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null
    /** The bound port once started (useful with start(0)), else -1. */
    val port: Int get() = server?.address?.port ?: -1

    /** Listens on 127.0.0.1:[port] with the keystore from `hvze.backend.keystore` / `hvze.backend.storepass`. */
    @Synchronized fun start(port: Int = 443) {
        check(server == null) { "BackendServer already started" }
        val path = System.getProperty("hvze.backend.keystore", "target/backend.p12")
        val pass = System.getProperty("hvze.backend.storepass", "changeit").toCharArray()
        check(File(path).isFile) { "No keystore at $path: run stubs/backend/setup.sh" }
        val keys = KeyStore.getInstance("PKCS12").apply { File(path).inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val exec = Executors.newCachedThreadPool { Thread(it, "backend-http").apply { isDaemon = true } }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { handle(it) }
            setExecutor(exec)
            start()
        }
        executor = exec
    }

    @Synchronized fun stop() {
        server?.stop(0); server = null
        executor?.shutdownNow(); executor = null
    }

    // === Administrator's side ===

    @Synchronized fun pendingRequests(): List<AccessRequestView> = requests.values.filter { statusOf(it) == "pending" }
        .map { AccessRequestView(it.id, it.username, it.name, it.publicKey, it.expiresAt) }

    /** Creates the device for a pending request and returns its token. */
    @Synchronized fun approve(requestId: Long): String {
        val r = pending(requestId)
        val d = createDevice(r.username, r.name, r.publicKey)
        r.status = "approved"; r.token = d.token
        return d.token
    }
    @Synchronized fun reject(requestId: Long) { pending(requestId).status = "rejected" }
    @Synchronized fun expire(requestId: Long) { pending(requestId).expiresAt = now() - 1 }
    @Synchronized fun addInvite(code: String) { invites += code }

    @Synchronized fun devices(): List<DeviceView> = devices.values.map {
        DeviceView(it.token, it.username, it.name, it.publicKey, it.address, it.enabled, it.rx, it.tx, it.handshakeAt, unread(it))
    }

    /** By device token, or all devices of a username; returns how many devices matched. */
    @Synchronized fun setEnabled(tokenOrUsername: String, enabled: Boolean): Int {
        val matched = devices.values.filter { it.token == tokenOrUsername || it.username == tokenOrUsername }
        require(matched.isNotEmpty()) { "No device $tokenOrUsername" }
        matched.forEach { it.enabled = enabled }
        return matched.size
    }

    /** An administrator's chat message; unread on the user's devices until they fetch the chat. */
    @Synchronized fun reply(username: String, body: String): ChatView = addChat(username, "admin", body, null)
    @Synchronized fun chat(username: String): List<ChatView> = chats[username].orEmpty().toList()
    @Synchronized fun logs(username: String? = null, source: String? = null): List<LogView> =
        logs.filter { (username == null || it.username == username) && (source == null || it.source == source) }
    @Synchronized fun setBroadcast(text: String?) { broadcast = text }
    @Synchronized fun setUserMessage(username: String, text: String?) {
        if (text == null) userMessages -= username else userMessages[username] = text
    }
    fun setEndpoints(primary: String, fallbacks: List<String> = emptyList()) { endpoint = primary; fallbackEndpoints = fallbacks.toList() }

    @Synchronized fun addTraffic(token: String, rx: Long, tx: Long, handshakeAt: Long? = now()) {
        val d = requireNotNull(devices[token]) { "No device $token" }
        d.rx += rx; d.tx += tx
        if (handshakeAt != null) d.handshakeAt = handshakeAt
    }

    @Synchronized fun publishVersion(version: String, apk: ByteArray, reinstallBelow: Int? = null, minVersionCode: Int? = null) {
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        release = Release(version, sha, reinstallBelow, minVersionCode, apk.copyOf())
    }
    @Synchronized fun unpublishVersion() { release = null }

    /** Forgets every device, request, invite, message, log and the published version. */
    @Synchronized fun reset() {
        devices.clear(); requests.clear(); invites.clear(); chats.clear(); logs.clear(); userMessages.clear()
        broadcast = null; release = null
    }

    // === HTTP side ===

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trimEnd('/')
            val method = ex.requestMethod
            when {
                path == "/api/device/speed" && method == "GET" -> speed(ex)
                path == "/downloads/hvze.apk" && method == "GET" -> {
                    val apk = synchronized(this) { release?.apk } ?: throw ApiError(404, "Версия не опубликована")
                    send(ex, 200, "application/vnd.android.package-archive", apk)
                }
                else -> {
                    val body = if (method == "POST") readJson(ex) else JSONObject()
                    val reply = synchronized(this) { route(ex, method, path, body) }
                    send(ex, 200, "application/json; charset=utf-8", reply.toString().toByteArray())
                }
            }
        } catch (e: Exception) {
            val (status, message) = when (e) {
                is ApiError -> e.status to (e.message ?: "")
                is JSONException -> 400 to "Некорректный JSON"
                else -> 500 to "Внутренняя ошибка сервера"
            }
            if (ex.responseCode == -1) runCatching {
                send(ex, status, "application/json; charset=utf-8", JSONObject().put("error", message).toString().toByteArray())
            }
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange, method: String, path: String, body: JSONObject): JSONObject {
        val requestId = REQUEST_PATH.matchEntire(path)?.groupValues?.get(1)?.toLong()
        return when {
            path == "/api/redeem" && method == "POST" -> {
                val (username, name, key) = registration(body)
                val code = body.optString("code").trim()
                if (code !in invites) throw ApiError(400, "Код приглашения недействителен")
                invites -= code
                registered(createDevice(username, name, key))
            }
            path == "/api/access-requests" && method == "POST" -> {
                val (username, name, key) = registration(body)
                val r = Request(nextId++, hex(16), username, name, key, now() + accessRequestTtlMillis)
                requests[r.id] = r
                JSONObject().put("id", r.id).put("secret", r.secret).put("expiresAt", r.expiresAt)
            }
            requestId != null && method == "GET" -> {
                val r = ownedRequest(ex, requestId)
                val device = r.token?.let { devices[it] }
                when (val status = statusOf(r)) {
                    "approved" -> if (device != null) registered(device).put("status", status) else JSONObject().put("status", "revoked")
                    else -> JSONObject().put("status", status)
                }.put("id", r.id)
            }
            requestId != null && method == "DELETE" -> {
                val r = ownedRequest(ex, requestId)
                if (statusOf(r) != "pending") throw ApiError(409, "Заявка уже закрыта")
                r.status = "cancelled"
                JSONObject().put("id", r.id).put("status", r.status)
            }
            path == "/api/device/me" && method == "GET" -> {
                val d = device(ex)
                JSONObject().put("name", d.name).put("username", d.username).put("enabled", d.enabled)
                    .put("rxBytes", d.rx).put("txBytes", d.tx).put("lastHandshakeAt", d.handshakeAt ?: JSONObject.NULL)
                    .put("broadcastMessage", broadcast ?: JSONObject.NULL)
                    .put("userMessage", userMessages[d.username] ?: JSONObject.NULL)
                    .put("unreadChatCount", unread(d)).put("tunnel", tunnel(d))
            }
            path == "/api/device/me" && method == "DELETE" -> {
                devices.remove(device(ex).token)
                JSONObject().put("ok", true)
            }
            path == "/api/device/chat" && method == "GET" -> {
                val d = device(ex)
                val messages = chats[d.username].orEmpty()
                d.readUpTo = maxOf(d.readUpTo, messages.maxOfOrNull { it.id } ?: 0L)
                JSONObject().put("messages", JSONArray(messages.map(::chatJson)))
            }
            path == "/api/device/chat" && method == "POST" -> {
                val d = device(ex)
                val text = body.optString("body").trim()
                if (text.isEmpty()) throw ApiError(400, "Пустое сообщение")
                if (text.length > 4000) throw ApiError(400, "Сообщение слишком длинное")
                JSONObject().put("message", chatJson(addChat(d.username, "user", text, d.name)))
            }
            path == "/api/device/vless" && method == "GET" -> {
                enabledDevice(ex)
                val v = vlessParams ?: throw ApiError(404, "VLESS не настроен на сервере")
                JSONObject().put("host", v.host).put("port", v.port).put("uuid", v.uuid).put("serverName", v.serverName)
                    .put("publicKey", v.publicKey).put("shortId", v.shortId)
                    .put("relays", JSONArray(v.relays.map { JSONObject().put("host", it.host).put("port", it.port) }))
            }
            path == "/api/device/turn" && method == "GET" -> {
                enabledDevice(ex)
                val t = turnParams ?: throw ApiError(404, "TURN не настроен на сервере")
                JSONObject().put("peer", t.peer).put("vkLink", t.vkLink).put("streams", t.streams)
            }
            path == "/api/device/log" && method == "POST" -> {
                val d = device(ex)
                val message = body.optString("message")
                if (message.isBlank()) throw ApiError(400, "Пустое сообщение журнала")
                val level = body.optString("level").ifBlank { "info" }.take(16)
                logs += LogView(d.username, d.name, level, body.optString("source").ifBlank { "app" }.take(64),
                    message.take(8000), body.optLong("occurredAt", now()), now())
                if (logs.size > 5000) logs.subList(0, logs.size - 5000).clear()
                JSONObject().put("ok", true)
            }
            path == "/downloads/version.json" && method == "GET" -> {
                val r = release ?: throw ApiError(404, "Версия не опубликована")
                JSONObject().put("version", r.version).put("sha256", r.sha256).put("size", r.apk.size)
                    .put("url", "/downloads/hvze.apk")
                    .apply { r.reinstallBelow?.let { put("reinstallBelow", it) }; r.minVersionCode?.let { put("minVersionCode", it) } }
            }
            path in KNOWN_PATHS || requestId != null -> throw ApiError(405, "Метод не поддерживается")
            else -> throw ApiError(404, "Не найдено")
        }
    }

    private fun speed(ex: HttpExchange) {
        synchronized(this) { enabledDevice(ex) }
        val raw = query(ex)["bytes"]
        val n = if (raw == null) 1_000_000L else raw.toLongOrNull() ?: throw ApiError(400, "Некорректный параметр bytes")
        if (n !in 1..MAX_SPEED_BYTES) throw ApiError(400, "bytes должен быть от 1 до $MAX_SPEED_BYTES")
        ex.responseHeaders.set("Content-Type", "application/octet-stream")
        ex.responseHeaders.set("Cache-Control", "no-store")
        ex.sendResponseHeaders(200, n)
        ex.responseBody.use { out ->
            var left = n
            while (left > 0) { val k = minOf(left, noise.size.toLong()).toInt(); out.write(noise, 0, k); left -= k }
        }
    }

    // === Helpers (the state ones are called with the lock held) ===

    private fun registration(body: JSONObject): Triple<String, String, String> {
        val username = body.optString("username").trim()
        if (!USERNAME.matches(username)) {
            throw ApiError(400, "Имя пользователя: от 3 до 24 символов — строчные латинские буквы, цифры, _ или -")
        }
        val name = body.optString("name").trim().ifEmpty { throw ApiError(400, "Не указано имя устройства") }.take(64)
        val key = body.optString("publicKey").trim()
        if (runCatching { Base64.getDecoder().decode(key).size }.getOrNull() != 32) throw ApiError(400, "Некорректный публичный ключ")
        return Triple(username, name, key)
    }

    /** A WireGuard key is one peer: registering the same key again replaces the old device. */
    private fun createDevice(username: String, name: String, publicKey: String): Device {
        devices.values.removeIf { it.publicKey == publicKey }
        val used = devices.values.map { it.address }.toSet()
        val address = (2..254).map { "10.8.0.$it/32" }.firstOrNull { it !in used } ?: throw ApiError(503, "Нет свободных адресов")
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(32))
        return Device(token, username, name, publicKey, address).also { devices[token] = it }
    }

    private fun registered(d: Device) = JSONObject().put("deviceToken", d.token).put("username", d.username).put("tunnel", tunnel(d))

    private fun tunnel(d: Device) = JSONObject().put("address", d.address).put("dns", dns).put("adBlockDns", adBlockDns)
        .put("serverPublicKey", serverPublicKey).put("endpoint", endpoint).put("allowedIps", allowedIps)
        .put("persistentKeepalive", 25).put("fallbackEndpoint", fallbackEndpoints.firstOrNull() ?: JSONObject.NULL)
        .put("fallbackEndpoints", JSONArray(fallbackEndpoints))

    private fun statusOf(r: Request) = if (r.status == "pending" && r.expiresAt < now()) "expired" else r.status

    private fun pending(id: Long): Request {
        val r = requireNotNull(requests[id]) { "No access request $id" }
        check(statusOf(r) == "pending") { "Access request $id is ${statusOf(r)}" }
        return r
    }

    private fun ownedRequest(ex: HttpExchange, id: Long): Request {
        val r = requests[id] ?: throw ApiError(404, "Заявка не найдена")
        if (ex.requestHeaders.getFirst("X-Request-Secret") != r.secret) throw ApiError(403, "Неверный секрет заявки")
        return r
    }

    private fun device(ex: HttpExchange): Device {
        val auth = ex.requestHeaders.getFirst("Authorization") ?: throw ApiError(401, "Нет токена устройства")
        return devices[auth.removePrefix("Bearer").trim()] ?: throw ApiError(401, "Токен недействителен")
    }

    private fun enabledDevice(ex: HttpExchange) =
        device(ex).also { if (!it.enabled) throw ApiError(403, "Устройство отключено администратором") }

    private fun unread(d: Device) = chats[d.username].orEmpty().count { it.sender == "admin" && it.id > d.readUpTo }

    private fun addChat(username: String, sender: String, body: String, deviceName: String?): ChatView =
        ChatView(nextId++, sender, body, deviceName, now()).also { chats.getOrPut(username) { ArrayList() } += it }

    private fun chatJson(m: ChatView) = JSONObject().put("id", m.id).put("sender", m.sender).put("body", m.body)
        .put("deviceName", m.deviceName ?: JSONObject.NULL).put("createdAt", m.createdAt)

    private fun readJson(ex: HttpExchange): JSONObject {
        val bytes = ex.requestBody.use { it.readNBytes(MAX_BODY + 1) }
        if (bytes.size > MAX_BODY) throw ApiError(413, "Слишком большой запрос")
        val text = bytes.toString(Charsets.UTF_8)
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    private fun query(ex: HttpExchange): Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&')
        .filter { it.isNotEmpty() }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun bytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }
    private fun hex(n: Int) = bytes(n).joinToString("") { "%02x".format(it) }
    private fun now() = System.currentTimeMillis()

    private companion object {
        val USERNAME = Regex("^[a-z0-9_-]{3,24}$")
        val REQUEST_PATH = Regex("/api/access-requests/(\\d{1,18})")
        val KNOWN_PATHS = setOf(
            "/api/redeem", "/api/access-requests", "/api/device/me", "/api/device/chat", "/api/device/vless",
            "/api/device/turn", "/api/device/log", "/api/device/speed", "/downloads/version.json", "/downloads/hvze.apk",
        )
        const val MAX_SPEED_BYTES = 50_000_000L
        const val MAX_BODY = 256 * 1024
    }
}
