package com.gallanor.vpn

import com.gallanor.vpn.vpn.TunnelManager

// Checks whether the tunnel is set to always-on
internal fun isTunnelAlwaysOn(tunnelManager: TunnelManager): Boolean {
    // Asks isAlwaysOn() on every call; nothing is cached.
    return tunnelManager.isAlwaysOn()
}
