/*
 * Pairs an invite code with a server base URL that may be null.
 */
package com.gallanor.vpn.data

data class ParsedInvite(val serverBaseUrl: String?, val code: String)
