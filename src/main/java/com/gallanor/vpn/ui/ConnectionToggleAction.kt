/*
 * Wraps the connection toggle as a no-argument function: each call gives long-press haptic
 * feedback, then requests the opposite of the connected flag captured at construction.
 */
package com.gallanor.vpn.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class ConnectionToggleAction(
    private val haptics: HapticFeedback,
    private val onToggleConnection: (Boolean) -> Unit,
    private val connected: Boolean,
) : () -> Unit {
    override fun invoke() {
        toggle()
    }

    fun toggle() {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        // Negates the captured flag, so an instance kept after the state changes requests the same
        // target again.
        onToggleConnection(!connected)
    }
}
