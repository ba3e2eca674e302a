package com.gallanor.vpn.data

/**
 * How the WireGuard tunnel is configured.
 */
data class TunnelParams(
    val address: String,            // client tunnel address
    val dns: String,
    val adBlockDns: String,
    val serverPublicKey: String,    // wg server pubkey
    val endpoint: String,           // wg server "host:port"
    val allowedIps: String,
    val persistentKeepalive: Int,
    // Single fallback endpoint; used only when `fallbackEndpoints` is empty.
    val fallbackEndpoint: String? = null,
    // Ordered list of fallback endpoints tried after the primary one.
    val fallbackEndpoints: List<String> = emptyList(),
) {
    /** Full ordered tunnel-endpoint list to try: primary first, then fallbacks, without duplicates. */
    fun allEndpoints(): List<String> {
        // A non-empty list wins, and the single fallbackEndpoint is then ignored.
        val fallbacks = if (fallbackEndpoints.isNotEmpty()) fallbackEndpoints
                        else listOfNotNull(fallbackEndpoint)
        // distinct() keeps first occurrences, so the primary stays first: "a:1" with fallbacks
        // ["b:2","a:1"] gives ["a:1","b:2"].
        return (listOf(endpoint) + fallbacks).distinct()
    }
}
