/*
 * Wraps the server's JSON-over-HTTP API for one device. Every call runs synchronously through
 * OkHttp's execute() and blocks the calling thread. There are two ways to get a RedeemResult. One
 * is redeem with a code. The other is requestAccess, which returns an AccessTicket whose id and
 * secret pollAccess and cancelAccess reuse until a poll comes back Approved. The deviceToken from
 * that result becomes the Bearer credential for every /api/device call. Non-2xx replies become
 * ApiException through extractError. All calls share one OkHttpClient, and httpFor derives
 * per-Network copies of it when a caller pins a network.
 */
package com.gallanor.vpn.data

import android.net.Network
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class ApiClient(private val baseUrl: String) {
    // Явные таймауты на соединение и чтение — 10с каждый.
    private val client = OkHttpClient.Builder()
        .addInterceptor(ApiClientInterceptor())
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .dns(ApiClientDns())
        .build()

    /**
     * This one media type is reused for every POST body this class builds, so all request bodies
     * are sent as UTF-8 JSON.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /** Возвращает параметры туннеля и токен устройства для дальнейшего обновления статистики/отзыва. */
    fun redeem(
        code: String,
        publicKeyBase64: String,
        username: String,
        name: String,
    ): RedeemResult {
        // JSONObject escapes the caller's strings. The platform field is always the literal
        // "android", whatever the caller passes.
        val body = JSONObject().apply {
            put("code", code)
            put("publicKey", publicKeyBase64)
            put("username", username)
            put("name", name)
            put("platform", "android")
        }.toString().toRequestBody(jsonMedia)

        val request = Request.Builder()
            .url("$baseUrl/api/redeem")
            .post(body)
            .build()

        // The body is read to a string before the status check so the error text is available for
        // extractError. use closes the response on every path, including the early return and the
        // throw.
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // Only the HTTP status is turned into ApiException. A malformed 2xx body or a
                // missing field instead throws JSONException from the constructor or from
                // getString below.
                throw ApiException(extractError(text, response.code))
            }
            val json = JSONObject(text)
            return RedeemResult(
                deviceToken = json.getString("deviceToken"),
                username = json.getString("username"),
                tunnel = parseTunnel(json.getJSONObject("tunnel")),
            )
        }
    }

    // === Запрос доступа с одобрением администратора ===

    /** Создаёт заявку; решение администратора приходит позже через [pollAccess]. */
    fun requestAccess(publicKeyBase64: String, username: String, name: String): AccessTicket {
        val body = JSONObject().apply {
            put("publicKey", publicKeyBase64)
            put("username", username)
            put("name", name)
            put("platform", "android")
        }.toString().toRequestBody(jsonMedia)

        val request = Request.Builder()
            .url("$baseUrl/api/access-requests")
            .post(body)
            .build()

        // Unlike pollAccess, a 404 here is an ordinary failure and is raised as ApiException.
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiException(extractError(text, response.code))
            val json = JSONObject(text)
            // Явно Long: без hint org.json отдаёт числа < Integer.MAX_VALUE как Int.
            return AccessTicket(
                id = json.getLong("id"),
                secret = json.getString("secret"),
                expiresAt = json.getLong("expiresAt"),
            )
        }
    }

    /**
     * Один опрос статуса заявки. 404 от сервера трактуется как Closed, а не как ошибка.
     */
    fun pollAccess(ticket: AccessTicket): AccessPoll {
        val request = Request.Builder()
            .url("$baseUrl/api/access-requests/${ticket.id}")
            .header("X-Request-Secret", ticket.secret)
            .build()

        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // This is checked before isSuccessful, so a missing or expired ticket ends polling
            // with Closed instead of throwing.
            if (response.code == 404) {
                return AccessPoll.Closed("Заявка не найдена или устарела")
            }
            if (!response.isSuccessful) throw ApiException(extractError(text, response.code))

            val json = JSONObject(text)
            // Only "pending" keeps polling alive, and only "approved" carries tunnel data. Any
            // status outside the four listed, including an unknown one, falls into else and is
            // reported as an expired request.
            return when (json.getString("status")) {
                "pending" -> AccessPoll.Pending
                "approved" -> AccessPoll.Approved(
                    RedeemResult(
                        deviceToken = json.getString("deviceToken"),
                        username = json.getString("username"),
                        tunnel = parseTunnel(json.getJSONObject("tunnel")),
                    )
                )
                "rejected" -> AccessPoll.Closed("Администратор отклонил заявку")
                "cancelled" -> AccessPoll.Closed("Заявка отменена")
                else -> AccessPoll.Closed("Срок заявки истёк — отправьте новую")
            }
        }
    }

    /** Отмена заявки; код ответа сервера не проверяется. */
    fun cancelAccess(ticket: AccessTicket) {
        val request = Request.Builder()
            .url("$baseUrl/api/access-requests/${ticket.id}")
            .header("X-Request-Secret", ticket.secret)
            .delete()
            .build()
        // The response is closed without being read. An error status is silently accepted, but
        // connection failures still throw IOException from execute().
        client.newCall(request).execute().close()
    }

    /**
     * @param network если задан — запрос уходит именно через эту сеть (её сокеты и DNS).
     */
    fun fetchStatus(deviceToken: String, network: Network? = null): DeviceStatus {
        val request = Request.Builder()
            .url("$baseUrl/api/device/me")
            .header("Authorization", "Bearer $deviceToken")
            .build()

        // With network == null this is the shared client. Otherwise it is a copy bound to that
        // network, so the request does not go through the process default route.
        httpFor(network).newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiException(extractError(text, response.code))
            // enabled, rxBytes, txBytes, name and tunnel are required, and getBoolean or getLong
            // throw JSONException if they are absent. unreadChatCount falls back to 0 when it is
            // missing.
            val json = JSONObject(text)
            return DeviceStatus(
                name = json.getString("name"),
                enabled = json.getBoolean("enabled"),
                rxBytes = json.getLong("rxBytes"),
                txBytes = json.getLong("txBytes"),
                lastHandshakeAt = if (json.isNull("lastHandshakeAt")) null else json.getLong("lastHandshakeAt"),
                // isNull() истинно и для значения null, и для отсутствующего ключа —
                // оба случая дают null, не падая на getString().
                broadcastMessage = if (json.isNull("broadcastMessage")) null else json.getString("broadcastMessage"),
                userMessage = if (json.isNull("userMessage")) null else json.getString("userMessage"),
                unreadChatCount = json.optInt("unreadChatCount", 0),
                tunnel = parseTunnel(json.getJSONObject("tunnel")),
            )
        }
    }

    /**
     * Тот же OkHttpClient, но с socket-фабрикой и DNS указанной сети —
     * общий клиент переиспользуется, передаётся только newBuilder()-копия.
     */
    private fun httpFor(network: Network?): OkHttpClient =
        if (network == null) client
        else client.newBuilder()
            .socketFactory(network.socketFactory)
            .dns(NetworkDns(network))
            .build()

    // === Чат с администратором ===

    fun fetchChat(deviceToken: String, network: Network? = null): List<ChatMessage> {
        val request = Request.Builder()
            .url("$baseUrl/api/device/chat")
            .header("Authorization", "Bearer $deviceToken")
            .build()
        httpFor(network).newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiException(extractError(text, response.code))
            // An empty "messages" array yields an empty list. The server's order is kept because
            // map walks indices 0 to length-1.
            val array = JSONObject(text).getJSONArray("messages")
            return (0 until array.length()).map { parseChatMessage(array.getJSONObject(it)) }
        }
    }

    fun sendChat(deviceToken: String, body: String, network: Network? = null): ChatMessage {
        // The local name json holds the request body, not a parsed response. The caller's text is
        // wrapped as {"body": ...}.
        val json = JSONObject().apply { put("body", body) }.toString().toRequestBody(jsonMedia)
        val request = Request.Builder()
            .url("$baseUrl/api/device/chat")
            .header("Authorization", "Bearer $deviceToken")
            .post(json)
            .build()
        httpFor(network).newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiException(extractError(text, response.code))
            // The server's echo of the stored message is parsed, so the returned id and createdAt
            // are the server's values, not local ones.
            val message = JSONObject(text).getJSONObject("message")
            return parseChatMessage(message)
        }
    }

    /**
     * This is shared by fetchChat and sendChat, so both produce identical ChatMessage shapes. A
     * deviceName that is absent or JSON null becomes Kotlin null.
     */
    private fun parseChatMessage(json: JSONObject) = ChatMessage(
        id = json.getLong("id"),
        sender = json.getString("sender"),
        body = json.getString("body"),
        deviceName = if (json.isNull("deviceName")) null else json.getString("deviceName"),
        createdAt = json.getLong("createdAt"),
    )

    /**
     * The request shape matches fetchStatus. Field parsing is delegated to parseVlessParams, and
     * non-2xx still raises ApiException.
     */
    fun fetchVlessParams(deviceToken: String, network: Network? = null): VlessParams {
        val request = Request.Builder()
            .url("$baseUrl/api/device/vless")
            .header("Authorization", "Bearer $deviceToken")
            .build()
        httpFor(network).newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiException(extractError(text, response.code))
            return parseVlessParams(JSONObject(text))
        }
    }

    /**
     * This is the same pattern as fetchVlessParams, but for the /turn endpoint, and it is parsed
     * by parseTurnParams.
     */
    fun fetchTurnParams(deviceToken: String, network: Network? = null): TurnParams {
        val request = Request.Builder()
            .url("$baseUrl/api/device/turn")
            .header("Authorization", "Bearer $deviceToken")
            .build()
        httpFor(network).newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiException(extractError(text, response.code))
            return parseTurnParams(JSONObject(text))
        }
    }

    /**
     * This sends no Authorization header and uses the shared client, never a per-network copy. A
     * non-2xx reply or an unparsable body returns null, while network errors still throw.
     */
    fun fetchVersionInfo(): VersionInfo? {
        val request = Request.Builder().url("$baseUrl/downloads/version.json").build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val text = response.body?.string().orEmpty()
            // Optional fields collapse to null. A blank or missing sha256 gives null. For the
            // version codes, missing, 0 or negative give null, so {"minVersionCode":0} gives null
            // and {"minVersionCode":42} gives 42. Only a missing "version" makes runCatching
            // return null.
            return runCatching {
                val json = JSONObject(text)
                VersionInfo(
                    version = json.getString("version"),
                    sha256 = json.optString("sha256").ifBlank { null },
                    reinstallBelow = json.optInt("reinstallBelow", -1).takeIf { it > 0 },
                    minVersionCode = json.optInt("minVersionCode", -1).takeIf { it > 0 },
                )
            }.getOrNull()
        }
    }

    /** Телеметрия/логи устройства для админа; неуспешный ответ бросает ApiException. */
    fun logEvent(deviceToken: String, level: String, source: String, message: String, occurredAt: Long = System.currentTimeMillis()) {
        // occurredAt defaults to the device clock in epoch milliseconds at call time, not at
        // delivery time.
        val json = JSONObject().apply {
            put("level", level)
            put("source", source)
            put("message", message)
            put("occurredAt", occurredAt)
        }.toString().toRequestBody(jsonMedia)
        val request = Request.Builder()
            .url("$baseUrl/api/device/log")
            .header("Authorization", "Bearer $deviceToken")
            .post(json)
            .build()
        // The body is read only on failure, because a successful log post returns nothing the
        // caller needs.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val text = response.body?.string().orEmpty()
                throw ApiException(extractError(text, response.code))
            }
        }
    }

    /** Самоуничтожение: сервер удаляет peer этого устройства. */
    fun revokeSelf(deviceToken: String) {
        // This uses the same URL as fetchStatus but the DELETE method. After success the
        // deviceToken should no longer be accepted for the /api/device endpoints.
        val request = Request.Builder()
            .url("$baseUrl/api/device/me")
            .delete()
            .header("Authorization", "Bearer $deviceToken")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val text = response.body?.string().orEmpty()
                throw ApiException(extractError(text, response.code))
            }
        }
    }

    /**
     * This is shared by redeem, pollAccess and fetchStatus, so every route yields TunnelParams
     * built by the same rules.
     */
    private fun parseTunnel(json: JSONObject) = TunnelParams(
        address = json.getString("address"),
        dns = json.getString("dns"),
        // adBlockDns может отсутствовать — тогда берётся обычный dns.
        adBlockDns = json.optString("adBlockDns", json.getString("dns")),
        serverPublicKey = json.getString("serverPublicKey"),
        endpoint = json.getString("endpoint"),
        allowedIps = json.getString("allowedIps"),
        persistentKeepalive = json.optInt("persistentKeepalive", 25),
        fallbackEndpoint = if (json.isNull("fallbackEndpoint")) null
        else json.optString("fallbackEndpoint").takeIf { it.isNotBlank() },
        fallbackEndpoints = json.optJSONArray("fallbackEndpoints").toStringList(),
    )

    /**
     * The server's "error" field is preferred. For a non-JSON body such as an HTML error page or
     * an empty string, the constructor throws and getOrElse returns "HTTP 502" (for a 502). A JSON
     * body without "error" makes opt return null, which gives the same fallback.
     */
    private fun extractError(text: String, code: Int): String = runCatching {
        JSONObject(text).opt("error")?.toString() ?: "HTTP $code"
    }.getOrElse { "HTTP $code" }
}
