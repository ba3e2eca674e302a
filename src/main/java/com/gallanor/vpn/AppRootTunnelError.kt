/*
 * Reports a tunnel failure by replacing any current error with the message and clearing the
 * connecting flag.
 */
package com.gallanor.vpn

import androidx.compose.runtime.MutableState

import com.gallanor.vpn.data.ApiClient
import com.gallanor.vpn.data.PendingLogQueue
import com.gallanor.vpn.data.Prefs

import kotlinx.coroutines.CoroutineScope

// Handles a tunnel error: shows it, stops connecting and logs it to the server
internal class AppRootTunnelError(
    private val error: MutableState<String?>,
    private val connecting: MutableState<Boolean>,
    private val prefs: Prefs,
    private val apiClient: ApiClient,
    private val scope: CoroutineScope,
    private val pendingLogs: PendingLogQueue
) : (String) -> Unit {
    override fun invoke(message: String) {
        error.value = message
        connecting.value = false
        // The same text is sent through appLogToServer tagged "error" and "tunnel", using the
        // shared prefs, client, scope and pending log queue.
        appLogToServer(prefs, apiClient, scope, pendingLogs, "error", "tunnel", message)
    }
}
