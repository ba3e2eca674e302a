package com.gallanor.vpn.data

/**
 * TURN parameters: the `peer` address, the `vkLink` join link and the number of `streams`.
 */
data class TurnParams(
    val peer: String,      // TURN server address
    val vkLink: String,    // VK call join link
    val streams: Int,      // number of parallel connections
)
