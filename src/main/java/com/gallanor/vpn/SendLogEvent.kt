/*
 * Sends one log event, with its level, source, message and occurredAt time, to ApiClient.logEvent
 * under the given token.
 */
package com.gallanor.vpn

import com.gallanor.vpn.data.ApiClient

fun sendLogEvent(
    client: ApiClient,
    token: String,
    level: String,
    source: String,
    message: String,
    occurredAt: Long,
) {
    client.logEvent(
        token,
        level,
        source,
        message,
        occurredAt,
    )
}
