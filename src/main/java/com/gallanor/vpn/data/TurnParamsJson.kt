@file:JvmName("TurnParamsKt")

package com.gallanor.vpn.data

import org.json.JSONException
import org.json.JSONObject

/** JSON for [TurnParams]. Carries the TURN `peer`, the `vkLink` join link and `streams`. */
fun TurnParams.toJson(): String =
    JSONObject().put("peer", peer).put("vkLink", vkLink).put("streams", streams).toString()

/** Parses an already-decoded JSON object into [TurnParams] (peer, vkLink + streams, default 4). */
@Throws(JSONException::class)
fun parseTurnParams(o: JSONObject): TurnParams = TurnParams(
    peer = o.getString("peer"),
    vkLink = o.getString("vkLink"),
    streams = o.optInt("streams", 4),
)

/**
 * Malformed text or a missing peer or vkLink gives null; a missing streams value becomes 4.
 */
fun turnParamsFromJson(text: String): TurnParams? = runCatching { parseTurnParams(JSONObject(text)) }.getOrNull()
