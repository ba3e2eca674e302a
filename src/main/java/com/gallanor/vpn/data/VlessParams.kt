package com.gallanor.vpn.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * How the Xray core reaches the VLESS server (REALITY over TCP): the server and its relays share
 * the user id and the REALITY keys.
 */
data class VlessParams(
    val host: String,
    val port: Int,
    val uuid: String,
    val serverName: String,
    val publicKey: String,
    val shortId: String,
    val relays: List<VlessEndpoint> = emptyList(),
)

/** JSON form of [VlessParams], the same shape the server sends. */
fun VlessParams.toJson(): String = JSONObject()
    .put("host", host).put("port", port).put("uuid", uuid)
    .put("serverName", serverName).put("publicKey", publicKey).put("shortId", shortId)
    .put("relays", JSONArray(relays.map { JSONObject().put("host", it.host).put("port", it.port) }))
    .toString()

/** Parses an already-decoded JSON object into [VlessParams]; relays are optional. */
@Throws(JSONException::class)
fun parseVlessParams(o: JSONObject): VlessParams {
    val relays = o.optJSONArray("relays") ?: JSONArray()
    return VlessParams(
        host = o.getString("host"),
        port = o.getInt("port"),
        uuid = o.getString("uuid"),
        serverName = o.getString("serverName"),
        publicKey = o.getString("publicKey"),
        shortId = o.optString("shortId", ""),
        relays = (0 until relays.length()).map {
            val r = relays.getJSONObject(it)
            VlessEndpoint(r.getString("host"), r.getInt("port"))
        },
    )
}

/** Malformed text or a missing required key gives null. */
fun vlessParamsFromJson(text: String): VlessParams? = runCatching { parseVlessParams(JSONObject(text)) }.getOrNull()
