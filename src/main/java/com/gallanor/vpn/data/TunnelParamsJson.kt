/*
 * Converts TunnelParams to and from JSON text with org.json. Writing stores every required field
 * and adds the fallback keys only when they are set, while reading returns null rather than
 * throwing for malformed text or a missing required key.
 */
package com.gallanor.vpn.data

import org.json.JSONArray
import org.json.JSONObject

/** Non-blank strings of the array; empty for a null array. */
fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    val out = ArrayList<String>(length())
    // Blank entries are skipped, so ["a", "", " "] gives ["a"].
    for (i in 0 until length()) optString(i).takeIf { it.isNotBlank() }?.let { out.add(it) }
    return out
}

/** JSON form of [TunnelParams]. */
fun TunnelParams.toJson(): String = JSONObject().apply {
    put("address", address)
    put("dns", dns)
    put("adBlockDns", adBlockDns)
    put("serverPublicKey", serverPublicKey)
    put("endpoint", endpoint)
    put("allowedIps", allowedIps)
    put("persistentKeepalive", persistentKeepalive)
    // Both fallback keys may be written together; allEndpoints then uses the list and ignores the
    // single value.
    fallbackEndpoint?.let { put("fallbackEndpoint", it) }
    if (fallbackEndpoints.isNotEmpty()) put("fallbackEndpoints", JSONArray(fallbackEndpoints))
}.toString()

fun tunnelParamsFromJson(text: String): TunnelParams? = runCatching {
    val o = JSONObject(text)
    // getString and getInt throw on a missing key, and runCatching turns that throw into a null
    // result.
    TunnelParams(
        address = o.getString("address"),
        dns = o.getString("dns"),
        adBlockDns = o.getString("adBlockDns"),
        serverPublicKey = o.getString("serverPublicKey"),
        endpoint = o.getString("endpoint"),
        allowedIps = o.getString("allowedIps"),
        persistentKeepalive = o.getInt("persistentKeepalive"),
        fallbackEndpoint = if (o.isNull("fallbackEndpoint")) null
                           else o.optString("fallbackEndpoint").takeIf { it.isNotBlank() },
        // Optional list; a missing key gives an empty list.
        fallbackEndpoints = o.optJSONArray("fallbackEndpoints").toStringList(),
    )
}.getOrNull()
