/*
 * Redeems an invite for a VPN profile and hands the server's reply to completeRegistration, which
 * applies it through setter lambdas over the caller's Compose states. A fresh WireGuard key pair
 * is made for each attempt; only its public half goes to the server. Any failure becomes a message
 * in error, and loading is reset either way.
 */
package com.gallanor.vpn

import android.os.Build
import androidx.compose.runtime.MutableState
import com.gallanor.vpn.data.ApiClient
import com.gallanor.vpn.data.DEFAULT_SERVER_BASE_URL
import com.gallanor.vpn.data.PendingAccess
import com.gallanor.vpn.data.Prefs
import com.gallanor.vpn.data.TunnelParams
import com.gallanor.vpn.data.parseInviteInput
import com.wireguard.config.Config
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun inviteRegistration(
    inviteInput: String,
    prefs: Prefs,
    usernameInput: String,
    requestConnect: (Config) -> Unit,
    pendingAccess: MutableState<PendingAccess?>,
    lastTunnelParams: MutableState<TunnelParams?>,
    connecting: MutableState<Boolean>,
    adBlockEnabled: MutableState<Boolean>,
    excludedApps: MutableState<Set<String>>,
    registered: MutableState<Boolean>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    // Exceptions from parsing, key generation, the request or completeRegistration all end here
    // instead of failing the coroutine.
    runCatching {
        val invite = parseInviteInput(inviteInput)
        // The invite's own server takes precedence over the saved one and the built-in default.
        val requestedServerBaseUrl = listOfNotNull(invite.serverBaseUrl, prefs.serverBaseUrl, DEFAULT_SERVER_BASE_URL)
            .first { it.isNotBlank() }
        // Key generation is CPU work, so it runs on Default rather than the caller's dispatcher.
        val keyPair = withContext(Dispatchers.Default) { KeyPair() }
        // Falls back to a fixed name when Build.MODEL is null.
        val deviceName = Build.MODEL ?: "Android"
        val response = withContext(Dispatchers.IO) {
            ApiClient(requestedServerBaseUrl).redeem(
                invite.code,
                keyPair.publicKey.toBase64(),
                usernameInput,
                deviceName,
            )
        }
        // The private key goes only to local completion; ad blocking and excluded apps are passed
        // as their current values, not as live states.
        completeRegistration(
            prefs,
            requestConnect,
            { pendingAccess.value = it },
            { lastTunnelParams.value = it },
            { connecting.value = it },
            adBlockEnabled.value,
            excludedApps.value,
            { registered.value = it },
            requestedServerBaseUrl,
            response,
            keyPair.privateKey.toBase64(),
            deviceName,
        )
    }.onFailure { caught ->
        error.value = caught.message ?: "Не удалось подключиться"
    }
    // Runs after both success and failure, so loading never stays set.
    loading.value = false
}
