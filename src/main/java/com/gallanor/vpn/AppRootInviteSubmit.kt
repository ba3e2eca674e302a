/*
 * Turns an invite code and username into a background submission. It sets the loading flag, clears
 * the previous error, and passes both inputs and every shared Compose state holder to an
 * InviteSubmitBlock run in the given scope. The block writes to the same MutableState objects the
 * UI reads, so its results appear on screen, and this call returns without waiting for the
 * request.
 */
package com.gallanor.vpn

import androidx.compose.runtime.MutableState

import com.gallanor.vpn.data.PendingAccess
import com.gallanor.vpn.data.Prefs
import com.gallanor.vpn.data.TunnelParams
import com.wireguard.config.Config

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Submits an invite code and username, then continues in a coroutine
internal class AppRootInviteSubmit(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val prefs: Prefs,
    private val requestConnect: (Config) -> Unit,
    private val pendingAccess: MutableState<PendingAccess?>,
    private val lastTunnelParams: MutableState<TunnelParams?>,
    private val connecting: MutableState<Boolean>,
    private val adBlockEnabled: MutableState<Boolean>,
    private val excludedApps: MutableState<Set<String>>,
    private val registered: MutableState<Boolean>
) : (String, String) -> Unit {
    override fun invoke(inviteInput: String, usernameInput: String) {
        // Set before the launch so progress shows at once; loading is handed to the block, so any
        // reset happens there.
        loading.value = true
        error.value = null
        scope.launch(
            block = InviteSubmitBlock(
                inviteInput = inviteInput,
                prefs = prefs,
                usernameInput = usernameInput,
                requestConnect = requestConnect,
                pendingAccess = pendingAccess,
                lastTunnelParams = lastTunnelParams,
                connecting = connecting,
                adBlockEnabled = adBlockEnabled,
                excludedApps = excludedApps,
                registered = registered,
                error = error,
                loading = loading
            )
        )
    }
}
