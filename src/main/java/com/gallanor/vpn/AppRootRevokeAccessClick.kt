/*
 * Handles the revoke-access click by first clearing local pending state in Prefs, in the Compose
 * state and in the error message. A coroutine then asks the server named in the captured
 * PendingAccess to cancel its ticket.
 */
package com.gallanor.vpn

import androidx.compose.runtime.MutableState

import com.gallanor.vpn.data.ApiClient
import com.gallanor.vpn.data.PendingAccess
import com.gallanor.vpn.data.Prefs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AppRootRevokeAccessClick(
    private val prefs: Prefs,
    private val scope: CoroutineScope,
    private val pendingAccess: MutableState<PendingAccess?>,
    private val error: MutableState<String?>,
    private val pending: PendingAccess,
) : () -> Unit {
    override fun invoke() {
        // Clearing locally first makes the UI drop the request at once, even if the cancel never
        // reaches the server.
        prefs.pendingAccess = null
        pendingAccess.value = null
        error.value = null
        scope.launch {
            // Best-effort server-side cancel; failures are ignored.
            runCatching {
                // Network work runs on the IO dispatcher, off whatever dispatcher the scope uses.
                withContext(Dispatchers.IO) {
                    ApiClient(pending.serverBaseUrl).cancelAccess(pending.ticket)
                }
            }
        }
    }
}
