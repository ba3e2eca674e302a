/*
 * Sends a pending log entry through ApiClient.logEvent with the token, level, source, message and
 * occurredAt time.
 */
package com.gallanor.vpn

import com.gallanor.vpn.data.ApiClient

fun sendPendingLog(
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
