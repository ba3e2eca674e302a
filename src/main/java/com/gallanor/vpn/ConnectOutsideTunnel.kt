/*
 * Connects the VPN by first asking the API server for account status outside the tunnel. It
 * applies the access state, stores the returned tunnel parameters, refreshes VLESS or TURN
 * parameters according to the saved connection mode, and then passes a WireGuard config to
 * requestConnect. If the status call fails without an ApiException and the mode has usable saved
 * data, it connects with a saved config instead. Otherwise it shows an error and logs it. The UI
 * shares connecting, which is checked before every connect request.
 */
package com.gallanor.vpn

import android.content.Context

import androidx.compose.runtime.MutableState

import com.gallanor.vpn.data.ApiClient
import com.gallanor.vpn.data.ApiException
import com.gallanor.vpn.data.PendingLogQueue
import com.gallanor.vpn.data.Prefs
import com.gallanor.vpn.data.TunnelParams
import com.gallanor.vpn.vpn.TunnelManager
import com.gallanor.vpn.vpn.buildSavedConfig
import com.gallanor.vpn.vpn.buildWgConfig
import com.wireguard.config.Config

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun connectOutsideTunnel(
    context: Context,
    apiClient: ApiClient,
    token: String,
    prefs: Prefs,
    scope: CoroutineScope,
    requestConnect: (Config) -> Unit,
    privateKey: String,
    tunnelManager: TunnelManager,
    accessDisabled: MutableState<Boolean>,
    connecting: MutableState<Boolean>,
    lastTunnelParams: MutableState<TunnelParams?>,
    adBlockEnabled: MutableState<Boolean>,
    excludedApps: MutableState<Set<String>>,
    error: MutableState<String?>,
    pendingLogs: PendingLogQueue
) {
    runCatching { fetchStatusOutsideTunnel(context, apiClient, token) }
        .onSuccess { status ->
            applyAccessState(prefs, tunnelManager, accessDisabled.value, { accessDisabled.value = it }, { connecting.value = it }, status.enabled)
            // A disabled account stops here, so nothing is saved and no connect request is made.
            if (!status.enabled) {
                connecting.value = false
                return@onSuccess
            }

            lastTunnelParams.value = status.tunnel
            prefs.tunnelParams = status.tunnel

            if (prefs.connectionMode == "vless") {
                // The wait is capped at 4 seconds, and a timeout or failure keeps the previously
                // saved VLESS parameters.
                val freshVless = withTimeoutOrNull(4_000L) {
                    runCatching { fetchVlessOutsideTunnel(context, apiClient, token) }.getOrNull()
                }
                if (freshVless != null) prefs.vlessParams = freshVless
            } else if (prefs.connectionMode == "auto") {
                // Auto mode refreshes VLESS in the background, so the connect below is not
                // delayed.
                scope.launch {
                    runCatching { fetchVlessOutsideTunnel(context, apiClient, token) }
                        .onSuccess { prefs.vlessParams = it }
                }
            }

            if (prefs.connectionMode == "turn") {
                val freshTurn = withTimeoutOrNull(4_000L) {
                    runCatching { fetchTurnOutsideTunnel(context, apiClient, token) }.getOrNull()
                }
                if (freshTurn != null) prefs.turnParams = freshTurn
            }

            // A disconnect tap meanwhile cleared connecting: the user cancelled.
            if (connecting.value) requestConnect(buildWgConfig(privateKey, status.tunnel, adBlockEnabled.value, excludedApps.value))
        }
        .onFailure { e ->
            val hasSaved = when (prefs.connectionMode) {
                "vless" -> prefs.vlessParams != null
                "turn" -> prefs.turnParams != null
                else -> true
            }
            val savedCfg = if (hasSaved) buildSavedConfig(prefs) else null
            // An ApiException is always reported, never replaced by saved data. Other modes count
            // as having saved data, but buildSavedConfig must still return non-null.
            if (savedCfg != null && e !is ApiException) {
                if (connecting.value) requestConnect(savedCfg)
            } else {
                error.value = e.message ?: "Не удалось подключиться"
                connecting.value = false
                appLogToServer(prefs, apiClient, scope, pendingLogs, "error", "connect", e.message ?: e.javaClass.simpleName)
            }
        }
}
