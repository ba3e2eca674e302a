/*
 * Handles the ad-block switch by writing the new value to both the Compose state and Prefs. Then,
 * only if the tunnel is UP and a stored private key and the last tunnel params both exist, it
 * rebuilds the WireGuard config with the new flag and the current excluded apps and passes it to
 * TunnelManager.connect.
 */
package com.gallanor.vpn

import androidx.compose.runtime.MutableState

import com.gallanor.vpn.data.Prefs
import com.gallanor.vpn.data.TunnelParams
import com.gallanor.vpn.vpn.TunnelManager
import com.gallanor.vpn.vpn.buildWgConfig
import com.wireguard.android.backend.Tunnel

private class AppRootAdBlockToggle(
    private val prefs: Prefs,
    private val tunnelManager: TunnelManager,
    private val adBlockEnabled: MutableState<Boolean>,
    private val lastTunnelParams: MutableState<TunnelParams?>,
    private val tunnelState: MutableState<Tunnel.State>,
    private val excludedApps: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // The setting is saved before the tunnel check, so it persists even when no tunnel is
        // running.
        adBlockEnabled.value = enabled
        prefs.adBlockEnabled = enabled
        val privateKey = prefs.privateKeyBase64
        val params = lastTunnelParams.value
        // Reconnect a running tunnel so the new setting takes effect.
        if (tunnelState.value == Tunnel.State.UP && privateKey != null && params != null) {
            tunnelManager.connect(
                buildWgConfig(privateKey, params, enabled, excludedApps.value),
            )
        }
    }
}
