/*
 * Stores the ru-direct choice in Compose state and prefs, then rebuilds the running tunnel when
 * the change applies to it. It is passed around as a (Boolean) -> Unit callback.
 */
package com.gallanor.vpn

import androidx.compose.runtime.MutableState

import com.gallanor.vpn.data.Prefs
import com.gallanor.vpn.data.TunnelParams
import com.gallanor.vpn.vpn.TunnelManager
import com.gallanor.vpn.vpn.buildWgConfig
import com.wireguard.android.backend.Tunnel

class RuDirectToggle(
    private val prefs: Prefs,
    private val tunnelManager: TunnelManager,
    private val ruDirectState: MutableState<Boolean>,
    private val lastTunnelParamsState: MutableState<TunnelParams?>,
    private val tunnelStateState: MutableState<Tunnel.State>,
    private val adBlockEnabledState: MutableState<Boolean>,
    private val excludedAppsState: MutableState<Set<String>>,
) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        ruDirectState.value = enabled
        prefs.ruDirect = enabled
        val privateKey = prefs.privateKeyBase64 ?: return
        val params = lastTunnelParamsState.value ?: return
        // The reconnect happens only when the tunnel is UP and the active engine is "vless". In
        // every other case, including a missing key or params, the value is just stored.
        if (tunnelStateState.value == Tunnel.State.UP && tunnelManager.activeEngine == "vless") {
            tunnelManager.connect(buildWgConfig(privateKey, params, adBlockEnabledState.value, excludedAppsState.value))
        }
    }
}
