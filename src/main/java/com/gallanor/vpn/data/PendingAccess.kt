/*
 * Bundles server URL, access ticket, username, base64 private key and device name.
 */
package com.gallanor.vpn.data

data class PendingAccess(
    val serverBaseUrl: String,
    val ticket: AccessTicket,
    val username: String,
    val privateKeyBase64: String,
    val deviceName: String,
)
