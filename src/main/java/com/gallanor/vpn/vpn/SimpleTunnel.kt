package com.gallanor.vpn.vpn

import com.wireguard.android.backend.Tunnel

/** The app's only WireGuard tunnel; state changes from the backend go to [onChange]. */
class SimpleTunnel(private val onChange: (Tunnel.State) -> Unit) : Tunnel {
    override fun getName(): String = "hvze"

    override fun onStateChange(newState: Tunnel.State) = onChange(newState)
}
