/*
 * Callable that sets showChat to true when invoked.
 */
package com.gallanor.vpn

import androidx.compose.runtime.MutableState

private class ShowChatAction(private val showChat: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showChat.value = true }
}
