/*
 * Callback that sets showAppsState to true each time it runs.
 */
package com.gallanor.vpn

import androidx.compose.runtime.MutableState

class ShowAppsOpener(
    private val showAppsState: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        showAppsState.value = true
    }
}
