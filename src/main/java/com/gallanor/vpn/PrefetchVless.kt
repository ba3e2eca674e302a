/*
 * Fetches VLESS parameters with the account token and stores them in prefs.
 */
package com.gallanor.vpn

import android.content.Context

import androidx.compose.runtime.MutableState

import com.gallanor.vpn.data.ApiClient
import com.gallanor.vpn.data.Prefs

// Prefetches VLESS parameters outside the tunnel and persists them
internal suspend fun prefetchVless(
    context: Context,
    apiClient: ApiClient,
    accountToken: String,
    prefs: Prefs,
    vlessPrefetched: MutableState<Boolean>
) {
    // runCatching also catches CancellationException, so cancellation ends here instead of
    // propagating.
    val result = runCatching {
        fetchVlessOutsideTunnel(context, apiClient, accountToken)
    }
    result.onSuccess { prefs.vlessParams = it }
    // On failure prefs stay untouched and the flag is reset; on success the flag is left
    // unchanged.
    if (result.isFailure) vlessPrefetched.value = false
}
