package com.gallanor.vpn.data

/**
 * One support-chat message. sender is "admin" for the administrator; deviceName is set on the
 * user's own messages.
 */
data class ChatMessage(
    val id: Long,
    val sender: String,
    val body: String,
    val deviceName: String?,
    val createdAt: Long,
)
