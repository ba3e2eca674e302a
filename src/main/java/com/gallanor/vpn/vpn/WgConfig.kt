package com.gallanor.vpn.vpn

import android.content.Context
import com.gallanor.vpn.data.Prefs
import com.gallanor.vpn.data.TunnelParams
import com.wireguard.config.Config
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair

/**
 * WireGuard config of this device: one interface and one peer, the server. Lists in [params]
 * (address, DNS, allowed IPs) may be comma-separated, as the server sends them.
 */
fun buildWgConfig(
    privateKeyB64: String,
    params: TunnelParams,
    adBlockEnabled: Boolean,
    excludedApps: Set<String>,
): Config {
    val iface = Interface.Builder()
        .setKeyPair(KeyPair(Key.fromBase64(privateKeyB64)))
        .parseAddresses(params.address)
        // С блокировкой рекламы — DNS сервера с фильтром.
        .parseDnsServers(if (adBlockEnabled) params.adBlockDns else params.dns)
        .excludeApplications(excludedApps)
        .build()
    val peer = Peer.Builder()
        .parsePublicKey(params.serverPublicKey)
        .parseEndpoint(params.endpoint)
        .parseAllowedIPs(params.allowedIps)
        .setPersistentKeepalive(params.persistentKeepalive)
        .build()
    return Config.Builder().setInterface(iface).addPeer(peer).build()
}

/**
 * Config from what is stored: the private key and the last tunnel parameters, with the stored
 * ad-block flag and excluded apps. Null when the key or the parameters are missing.
 */
fun buildSavedConfig(prefs: Prefs): Config? {
    val privateKey = prefs.privateKeyBase64 ?: return null
    val params = prefs.tunnelParams ?: return null
    return buildWgConfig(privateKey, params, prefs.adBlockEnabled, prefs.excludedApps)
}

/**
 * Always-on callback (and [ConnectionWatcher]): brings the saved tunnel up without the UI.
 * Does nothing when nothing is saved. The manager carries its own context; [context] is the
 * callers' shape.
 */
fun connectSavedTunnel(
    @Suppress("UNUSED_PARAMETER") context: Context,
    prefs: Prefs,
    tunnelManager: TunnelManager,
) {
    val config = buildSavedConfig(prefs) ?: return
    // Как и при нажатии «Подключить»: VPN нужен пользователю.
    prefs.vpnWanted = true
    tunnelManager.connect(config)
}
