/*
 * Mirrors each tunnel state update into Compose state and records the active engine only while the
 * tunnel is up.
 */
package com.gallanor.vpn

import androidx.compose.runtime.MutableState

import com.gallanor.vpn.vpn.TunnelManager
import com.wireguard.android.backend.Tunnel

// Handles VPN tunnel state transitions.
internal class AppRootTunnelStateChange(
    private val tunnelManager: TunnelManager,
    private val tunnelState: MutableState<Tunnel.State>,
    private val activeEngine: MutableState<String?>,
    private val connecting: MutableState<Boolean>
) : (Tunnel.State) -> Unit {
    override fun invoke(newState: Tunnel.State) {
        tunnelState.value = newState
        // Any state other than UP, such as DOWN or TOGGLE, clears the engine name.
        activeEngine.value = if (newState == Tunnel.State.UP) tunnelManager.activeEngine else null
        // Only UP clears connecting; other states leave the flag as it was.
        if (newState == Tunnel.State.UP) connecting.value = false
    }
}
