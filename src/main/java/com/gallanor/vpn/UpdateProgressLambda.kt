/*
 * Wraps a Compose MutableState as an (Int) -> Unit callback, so each progress value becomes UI
 * state.
 */
package com.gallanor.vpn

import androidx.compose.runtime.MutableState

internal class UpdateProgressLambda(
    private val updateProgress: MutableState<Int>,
) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        updateProgress.value = progress
    }
}
