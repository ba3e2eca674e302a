package com.gallanor.vpn.data

/**
 * The VLESS endpoint. `host` is an IP or hostname.
 */
data class VlessEndpoint(
    val host: String,
    val port: Int,
)
