package com.gallanor.vpn.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.gallanor.vpn.data.Prefs
import com.wireguard.android.backend.Tunnel

/**
 * Возвращает туннель, когда появляется сеть: если пользователь хотел VPN ([Prefs.vpnWanted]), а
 * туннель лежит. Работает только в фоне — пока приложение на экране, подключением управляет
 * пользователь.
 */
class ConnectionWatcher(
    context: Context,
    private val prefs: Prefs,
    private val tunnelManager: TunnelManager,
    private val isAppVisible: () -> Boolean,
) {
    private val appContext = context.applicationContext

    fun start() {
        val connectivity = appContext.getSystemService(ConnectivityManager::class.java)
        connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The lambda is read on every event, so it reflects the current visibility.
                if (isAppVisible()) return
                if (!prefs.vpnWanted || tunnelManager.currentState() != Tunnel.State.DOWN) return
                runCatching { connectSavedTunnel(appContext, prefs, tunnelManager) }
            }
        })
    }
}
