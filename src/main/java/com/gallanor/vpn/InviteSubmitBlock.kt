/*
 * Wraps invite registration as a suspend function object that takes a CoroutineScope, so a
 * launcher can run it with the screen's state captured at construction. The MutableState fields
 * are shared objects, so whatever inviteRegistration writes to them is seen by every holder of the
 * same states.
 */
package com.gallanor.vpn

import androidx.compose.runtime.MutableState
import com.gallanor.vpn.data.PendingAccess
import com.gallanor.vpn.data.Prefs
import com.gallanor.vpn.data.TunnelParams
import com.wireguard.config.Config
import kotlinx.coroutines.CoroutineScope

// The coroutine body of AppRootInviteSubmit: runs the invite registration with the captured state
internal class InviteSubmitBlock(
    private val inviteInput: String,
    private val prefs: Prefs,
    private val usernameInput: String,
    private val requestConnect: (Config) -> Unit,
    private val pendingAccess: MutableState<PendingAccess?>,
    private val lastTunnelParams: MutableState<TunnelParams?>,
    private val connecting: MutableState<Boolean>,
    private val adBlockEnabled: MutableState<Boolean>,
    private val excludedApps: MutableState<Set<String>>,
    private val registered: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The arguments must follow inviteRegistration's parameter order. Four of them are
        // MutableState<Boolean>, so swapping two would still compile but mix up the states. The
        // scope argument is not passed on.
        inviteRegistration(
            inviteInput, prefs, usernameInput, requestConnect, pendingAccess, lastTunnelParams,
            connecting, adBlockEnabled, excludedApps, registered, error, loading,
        )
    }
}
