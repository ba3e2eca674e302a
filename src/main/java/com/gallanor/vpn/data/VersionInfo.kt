package com.gallanor.vpn.data

/**
 * Published app version info.
 */
data class VersionInfo(
    /** Version name. */
    val version: String,
    /** SHA-256 hash, if given. */
    val sha256: String?,
    /** Reinstall threshold, if given. */
    val reinstallBelow: Int?,
    /** Minimum version code, if given. */
    val minVersionCode: Int? = null,
)
