/*
 * Turns a click into a runSpeedTest call, passing the current speedTesting value plus setter
 * lambdas for that flag and for the result.
 */
package com.gallanor.vpn

import android.content.Context

import androidx.compose.runtime.MutableState

import com.gallanor.vpn.data.Prefs
import com.gallanor.vpn.data.SpeedResult
import com.wireguard.android.backend.Tunnel

import kotlinx.coroutines.CoroutineScope

private class AppRootSpeedTestClick(
    private val prefs: Prefs,
    private val scope: CoroutineScope,
    private val speedTesting: MutableState<Boolean>,
    private val context: Context,
    private val tunnelState: MutableState<Tunnel.State>,
    private val speedResult: MutableState<SpeedResult?>,
) : () -> Unit {
    override fun invoke() {
        // Tunnel state goes in as a lambda, so runSpeedTest reads it when needed rather than at
        // click time.
        runSpeedTest(prefs, scope, speedTesting.value, { speedTesting.value = it }, context, { tunnelState.value }) { speedResult.value = it }
    }
}
