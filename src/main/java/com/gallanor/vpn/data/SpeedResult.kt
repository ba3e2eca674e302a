package com.gallanor.vpn.data

/**
 * Measured speeds in Mbps: the network speed and the VPN tunnel speed. Null when unknown.
 */
data class SpeedResult(
    val networkMbps: Double?,
    val vpnMbps: Double?,
)
