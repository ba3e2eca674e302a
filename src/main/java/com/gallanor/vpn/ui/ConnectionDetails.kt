/*
 * Bundles one snapshot of connection state, traffic counts, ping and speed-test results and tunnel
 * details as plain values; nullable fields may be absent.
 */
package com.gallanor.vpn.ui

import com.gallanor.vpn.data.SpeedResult

data class ConnectionDetails(
    val connected: Boolean,
    val rxBytes: Long,
    val txBytes: Long,
    val pingNetworkMs: Int?,
    val pingVpnMs: Int?,
    val speedResult: SpeedResult?,
    val speedTesting: Boolean,
    val deviceName: String?,
    val tunnelAddress: String?,
    val dnsLabel: String?,
    val lastHandshakeAt: Long?,
    val serverHost: String?,
    val appVersion: String,
    val bypassedApps: Int,
    val alwaysOn: Boolean?,
)
