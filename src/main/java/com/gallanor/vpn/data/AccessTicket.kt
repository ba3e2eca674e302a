/*
 * Holds an access ticket's numeric id, its secret string and its expiresAt time as a Long.
 */
package com.gallanor.vpn.data

data class AccessTicket(
    val id: Long,
    val secret: String,
    val expiresAt: Long,
)
