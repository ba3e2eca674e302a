package com.gallanor.vpn.data

/**
 * The device as the server sees it: access flag, traffic, last handshake, messages for the user
 * and the current tunnel parameters.
 */
data class DeviceStatus(
    val name: String,
    val enabled: Boolean,
    val rxBytes: Long,
    val txBytes: Long,
    val lastHandshakeAt: Long?,
    val broadcastMessage: String?,
    val userMessage: String?,
    val unreadChatCount: Int,
    val tunnel: TunnelParams,
)
