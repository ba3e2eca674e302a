/*
 * Turns a chosen connection mode string into saved preferences, Compose state and, when a tunnel
 * is already up, a reconnect. The handler is passed around as a (String) -> Unit callback. For
 * "vless" and "turn" it may first fetch parameters in a coroutine on the given scope, raising
 * modeBusyState meanwhile and writing errorState on failure. Every successful path ends in the
 * companion's select, and an unknown mode string falls through the when and changes nothing.
 */
package com.gallanor.vpn

import android.content.Context

import androidx.compose.runtime.MutableState

import com.gallanor.vpn.data.ApiClient
import com.gallanor.vpn.data.PendingLogQueue
import com.gallanor.vpn.data.Prefs
import com.gallanor.vpn.data.TunnelParams
import com.gallanor.vpn.vpn.TunnelManager
import com.gallanor.vpn.vpn.XrayDiagnostics
import com.gallanor.vpn.vpn.buildWgConfig
import com.wireguard.android.backend.Tunnel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Modes that are selected at once, with no parameter fetch.
 */
internal val LOCAL_MODES = setOf("auto", "wireguard")

class ModeSelectHandler(
    private val context: Context,
    private val prefs: Prefs,
    private val apiClient: ApiClient?,
    private val scope: CoroutineScope,
    private val connectionModeState: MutableState<String>,
    private val tunnelManager: TunnelManager,
    private val lastTunnelParamsState: MutableState<TunnelParams?>,
    private val tunnelStateState: MutableState<Tunnel.State>,
    private val adBlockEnabledState: MutableState<Boolean>,
    private val excludedAppsState: MutableState<Set<String>>,
    private val modeBusyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val pendingLogs: PendingLogQueue,
) : (String) -> Unit {

    // The token and client are read once into locals, so the coroutines below capture those
    // values.
    override fun invoke(mode: String) {
        XrayDiagnostics.crumb(context, "способ подключения: $mode")
        val token = prefs.deviceToken
        val api = apiClient

        when (mode) {
            "vless" -> {
                // Stored vless parameters are reused without a network call; with none stored and
                // no client or token, nothing happens.
                if (prefs.vlessParams != null) {
                    select(prefs, connectionModeState, tunnelManager, lastTunnelParamsState, tunnelStateState, adBlockEnabledState, excludedAppsState, mode)
                } else if (api != null && token != null) {
                    // The busy flag is set and the old error is cleared before the launch, so the
                    // UI shows the pending fetch at once.
                    modeBusyState.value = true
                    errorState.value = null
                    scope.launch {
                        // runCatching turns a thrown error into a failed Result, so the busy reset
                        // at the end of the coroutine still runs.
                        val fetched = runCatching { fetchVlessOutsideTunnel(context, api, token) }
                        fetched.onSuccess { p ->
                            prefs.vlessParams = p
                            select(prefs, connectionModeState, tunnelManager, lastTunnelParamsState, tunnelStateState, adBlockEnabledState, excludedAppsState, mode)
                        }
                        fetched.onFailure { e ->
                            val msg = e.message ?: e.javaClass.simpleName
                            errorState.value = "Не удалось включить обход блокировок: $msg"
                            // A failure is both shown to the user and sent through appLogToServer
                            // with the "bypass" tag.
                            appLogToServer(prefs, api, scope, pendingLogs, "error", "bypass", msg)
                        }
                        modeBusyState.value = false
                    }
                }
            }
            "turn" -> {
                // Unlike vless, turn needs a client and a token; without them it returns even if
                // turn parameters are stored.
                if (api == null || token == null) return
                modeBusyState.value = true
                errorState.value = null
                scope.launch {
                    val fetched = runCatching { fetchTurnOutsideTunnel(context, api, token) }
                    // Fall back to the stored parameters when the fetch fails.
                    val p = fetched.getOrNull() ?: prefs.turnParams
                    if (p != null) {
                        // After a fresh fetch this saves the new parameters; on fallback it
                        // rewrites the value already stored.
                        prefs.turnParams = p
                        select(prefs, connectionModeState, tunnelManager, lastTunnelParamsState, tunnelStateState, adBlockEnabledState, excludedAppsState, mode)
                    } else {
                        val e = fetched.exceptionOrNull()
                        val msg = e?.message ?: "нет связи с сервером"
                        errorState.value = "Не удалось включить режим «Белые списки»: $msg"
                        // When no exception was captured, both the shown message and the logged
                        // text use fixed fallback wording.
                        appLogToServer(prefs, api, scope, pendingLogs, "error", "whitelist", e?.message ?: "нет параметров")
                    }
                    modeBusyState.value = false
                }
            }
            in LOCAL_MODES -> {
                // Choosing auto resets autoVlessUntil to 0 before the mode is stored.
                if (mode == "auto") prefs.autoVlessUntil = 0L
                select(prefs, connectionModeState, tunnelManager, lastTunnelParamsState, tunnelStateState, adBlockEnabledState, excludedAppsState, mode)
            }
        }
    }

    companion object {
        /**
         * Saves the mode to prefs, publishes it to connectionModeState, then applies it; it uses
         * only its arguments, so it needs no handler instance.
         */
        fun select(
            prefs: Prefs,
            connectionModeState: MutableState<String>,
            tunnelManager: TunnelManager,
            lastTunnelParamsState: MutableState<TunnelParams?>,
            tunnelStateState: MutableState<Tunnel.State>,
            adBlockEnabledState: MutableState<Boolean>,
            excludedAppsState: MutableState<Set<String>>,
            mode: String,
        ) {
            prefs.connectionMode = mode
            connectionModeState.value = mode
            applyMode(prefs, tunnelManager, lastTunnelParamsState, tunnelStateState, adBlockEnabledState, excludedAppsState)
        }

        private fun applyMode(
            prefs: Prefs,
            tunnelManager: TunnelManager,
            lastTunnelParamsState: MutableState<TunnelParams?>,
            tunnelStateState: MutableState<Tunnel.State>,
            adBlockEnabledState: MutableState<Boolean>,
            excludedAppsState: MutableState<Set<String>>,
        ) {
            // Without a stored private key or known tunnel params there is nothing to rebuild, so
            // only the saved mode changes.
            val privateKey = prefs.privateKeyBase64 ?: return
            val params = lastTunnelParamsState.value ?: return
            // Only a tunnel that is UP is rebuilt, using the current ad-block and excluded-app
            // values.
            if (tunnelStateState.value == Tunnel.State.UP) {
                tunnelManager.connect(
                    buildWgConfig(
                        privateKeyB64 = privateKey,
                        params = params,
                        adBlockEnabled = adBlockEnabledState.value,
                        excludedApps = excludedAppsState.value,
                    )
                )
            }
        }
    }
}
