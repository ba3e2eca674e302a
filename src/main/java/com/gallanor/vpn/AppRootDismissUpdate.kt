package com.gallanor.vpn

import androidx.compose.runtime.MutableState

// Marks the available update as dismissed
internal class AppRootDismissUpdate(
    private val updateDismissed: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Only ever sets true; nothing here clears the dismissal again.
        updateDismissed.value = true
    }
}
