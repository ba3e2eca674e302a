package com.gallanor.vpn.data

import android.net.Uri

/**
 * An invite is either a bare code or a link that carries the server address and the code:
 * `https://host[:port]/invite/CODE` or `https://host[:port]/…?code=CODE`. Blank input throws with
 * the text the connect screen shows.
 */
fun parseInviteInput(input: String): ParsedInvite {
    val text = input.trim()
    require(text.isNotEmpty()) { "Введите код приглашения" }
    if (!text.startsWith("https://") && !text.startsWith("http://")) return ParsedInvite(null, text)
    val uri = Uri.parse(text)
    val code = uri.getQueryParameter("code") ?: uri.lastPathSegment
    require(!code.isNullOrBlank()) { "В ссылке нет кода приглашения" }
    val port = if (uri.port != -1) ":${uri.port}" else ""
    return ParsedInvite("${uri.scheme}://${uri.host}$port", code)
}
