/*
 * Unlinks this device as a no-argument callable: it asks the server to revoke the stored device
 * token, then stops the tunnel and wipes local preferences. The server call is tried up to three
 * times. If all of them fail, an error is shown and local state is left as it was, so the user can
 * try again.
 */
package com.gallanor.vpn

import androidx.compose.runtime.MutableState
import com.gallanor.vpn.data.ApiClient
import com.gallanor.vpn.data.Prefs
import com.gallanor.vpn.vpn.TunnelManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class RevokeDeviceHandler(
    private val prefs: Prefs,
    private val scope: CoroutineScope,
    private val apiClient: ApiClient?,
    private val tunnelManager: TunnelManager,
    private val errorState: MutableState<String?>,
    private val registeredState: MutableState<Boolean>,
) : () -> Unit {

    override operator fun invoke() {
        // The token is read when the handler is invoked, before the coroutine starts.
        val token = prefs.deviceToken
        scope.launch {
            // Without a client or token there is nothing to revoke on the server
            val ok = if (apiClient != null && token != null) {
                revokeDevice(apiClient, token)
            } else {
                true
            }
            if (!ok) {
                errorState.value =
                    "Не удалось отвязать устройство: нет связи с сервером. Проверьте интернет и повторите."
                return@launch
            }
            // The connect wish is dropped before disconnecting, and registeredState flips only
            // after preferences are cleared.
            prefs.vpnWanted = false
            tunnelManager.disconnect()
            prefs.clear()
            registeredState.value = false
        }
    }

    /**
     * Returns true on success or when the error message marks the token invalid. It returns false
     * after three failures.
     */
    private suspend fun revokeDevice(apiClient: ApiClient, token: String): Boolean {
        repeat(3) {
            try {
                withContext(Dispatchers.IO) {
                    apiClient.revokeSelf(token)
                }
                return true
            } catch (e: Throwable) {
                val msg = e.message.orEmpty()
                // A token the server already rejects counts as revoked
                if (msg.contains("недействителен")) {
                    return true
                }
                // The pause also follows the third failure, so false comes only after three
                // seconds of waiting plus the time of the calls.
                delay(1000)
            }
        }
        return false
    }
}
