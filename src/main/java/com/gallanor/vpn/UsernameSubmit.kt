/*
 * Function object that asks a server for access under a username and keeps the returned request as
 * pending. Each call clears the previous error, then does the work in a coroutine on the given
 * scope.
 */
package com.gallanor.vpn

import android.os.Build
import androidx.compose.runtime.MutableState
import com.gallanor.vpn.data.ApiClient
import com.gallanor.vpn.data.DEFAULT_SERVER_BASE_URL
import com.gallanor.vpn.data.PendingAccess
import com.gallanor.vpn.data.Prefs
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class UsernameSubmit(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val prefs: Prefs,
    private val pendingAccess: MutableState<PendingAccess?>,
) : (String) -> Unit {
    /**
     * Sets loading and clears error before launching, so the UI updates at once.
     */
    override operator fun invoke(usernameInput: String) {
        loading.value = true
        error.value = null
        scope.launch {
            runCatching {
        // First non-blank server URL wins, the built-in one is the last fallback.
        val requestedServerBaseUrl = listOfNotNull(prefs.serverBaseUrl, DEFAULT_SERVER_BASE_URL).first { it.isNotBlank() }
        // Each request gets a new key pair; only the public key is sent.
        val keyPair = withContext(Dispatchers.Default) { KeyPair() }
        val deviceName = Build.MODEL ?: "Android"
        val created = withContext(Dispatchers.IO) {
            ApiClient(requestedServerBaseUrl).requestAccess(
                keyPair.publicKey.toBase64(),
                usernameInput,
                deviceName,
            )
        }
        // The private key is kept in the record for later use.
        val pending = PendingAccess(
            requestedServerBaseUrl,
            created,
            usernameInput,
            keyPair.privateKey.toBase64(),
            deviceName,
        )
        // Written to prefs first, then to the observed state.
        prefs.pendingAccess = pending
        pendingAccess.value = pending
            }.onFailure { caught ->
                error.value = caught.message ?: "Не удалось отправить запрос"
            }
            // Cleared after both outcomes.
            loading.value = false
        }
    }
}
