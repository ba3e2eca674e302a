/*
 * Acts on the VPN switch as a callable taking the wanted state. Turning on needs access not to be
 * disabled. It raises the connecting flag, then launches connectOutsideTunnel with the shared UI
 * states and log queue. Turning off clears the connect wish and the connecting flag, then
 * disconnects the tunnel.
 */
package com.gallanor.vpn

import android.content.Context
import androidx.compose.runtime.MutableState
import com.gallanor.vpn.data.ApiClient
import com.gallanor.vpn.data.PendingLogQueue
import com.gallanor.vpn.data.Prefs
import com.gallanor.vpn.data.TunnelParams
import com.gallanor.vpn.vpn.TunnelManager
import com.wireguard.config.Config
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class VpnToggleHandler(
    private val prefs: Prefs,
    private val apiClient: ApiClient?,
    private val scope: CoroutineScope,
    private val tunnelManager: TunnelManager,
    private val accessDisabled: MutableState<Boolean>,
    private val connecting: MutableState<Boolean>,
    private val context: Context,
    private val requestConnect: (Config) -> Unit,
    private val lastTunnelParams: MutableState<TunnelParams?>,
    private val adBlockEnabled: MutableState<Boolean>,
    private val excludedApps: MutableState<Set<String>>,
    private val error: MutableState<String?>,
    private val pendingLogs: PendingLogQueue,
) : (Boolean) -> Unit {

    override operator fun invoke(connect: Boolean) {
        // These guards apply in both directions: with no token, private key or client, even a
        // disconnect request returns without doing anything.
        val token = prefs.deviceToken ?: return
        val privateKey = prefs.privateKeyBase64 ?: return
        if (apiClient == null) return
        if (connect) {
            // Disabled access blocks only connecting; turning off still goes through.
            if (accessDisabled.value) return
            // Set at once, before launching, so a disconnect that comes before the coroutine runs
            // can clear it and stop the connect.
            connecting.value = true
            // Fresh parameters are fetched outside the tunnel; offline the saved config is used.
            scope.launch {
                connectOutsideTunnel(
                    context, apiClient, token, prefs, scope, requestConnect, privateKey, tunnelManager,
                    accessDisabled, connecting, lastTunnelParams, adBlockEnabled, excludedApps, error, pendingLogs,
                )
            }
        } else {
            prefs.vpnWanted = false
            // Also cancels a connect still under way: connectOutsideTunnel connects only while this is set.
            connecting.value = false
            tunnelManager.disconnect()
        }
    }
}
