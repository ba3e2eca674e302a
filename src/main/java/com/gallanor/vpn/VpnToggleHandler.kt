package com.gallanor.vpn

import android.content.Context
import android.net.VpnService
import androidx.compose.runtime.MutableState
import com.gallanor.vpn.data.ApiClient
import com.gallanor.vpn.data.PendingLogQueue
import com.gallanor.vpn.data.Prefs
import com.gallanor.vpn.data.TunnelParams
import com.gallanor.vpn.vpn.TunnelManager
import com.wireguard.config.Config
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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

    /**
     * Does nothing without a stored device token, private key and API client. Connecting is also
     * refused while access is disabled.
     */
    override operator fun invoke(connect: Boolean) {
        val token = prefs.deviceToken ?: return
        val privateKey = prefs.privateKeyBase64 ?: return
        if (apiClient == null) return
        if (connect) {
            if (accessDisabled.value) return
            connecting.value = true
            scope.launch {
                val params = apiClient.getTunnelParams(token)
                // The fetched parameters are published to UI state before the config is built, so
                // ad-block and excluded apps reflect the server's latest values.
                lastTunnelParams.value = params
                adBlockEnabled.value = params.adBlock
                excludedApps.value = params.excludedApps.toSet()
                val config = buildWgConfig(
                    privateKeyBase64 = privateKey,
                    uapiPublicKeyHex = params.serverPubKeyUapi,
                    endpoint = params.endpoint,
                    allowedIPs = params.allowedIPs,
                    subnetIp = params.subnetIp,
                    dnsServers = params.dnsServers
                )
                // A non-null intent means the user has not yet granted VPN consent, so the config
                // goes to requestConnect instead of connecting here.
                val vpnIntent = VpnService.prepare(context)
                if (vpnIntent != null) {
                    error.value = null
                    requestConnect(config)
                } else {
                    // The wish to stay connected is recorded only on the already-consented path,
                    // before the tunnel starts.
                    prefs.vpnWanted = true
                    withContext(Dispatchers.IO) {
                        // Runs on the IO dispatcher. Each successful connect queues a "connect"
                        // log entry.
                        tunnelManager.connect(config, onConnected = {
                            pendingLogs.enqueue("connect", it)
                        })
                    }
                }
            }
        } else {
            prefs.vpnWanted = false
            tunnelManager.disconnect()
        }
    }
}
