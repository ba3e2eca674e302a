/*
 * Sends one chat message through sendChatOutsideTunnel and folds the outcome into Compose state. A
 * success appends the returned message and clears the error, while a failure sets an error text
 * built from the exception message, or from its class name when the message is null.
 */
package com.gallanor.vpn

import android.content.Context

import androidx.compose.runtime.MutableState

import com.gallanor.vpn.data.ApiClient
import com.gallanor.vpn.data.ChatMessage

import kotlinx.coroutines.CoroutineScope

private class AppRootSendChat(
    private val context: Context,
    private val client: ApiClient,
    private val token: String,
    private val body: String,
    private val chatMessages: MutableState<List<ChatMessage>>,
    private val chatError: MutableState<String?>,
    private val chatSending: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        runCatching { sendChatOutsideTunnel(context, client, token, body) }
            .onSuccess { msg ->
                chatMessages.value = chatMessages.value + msg
                chatError.value = null
            }
            .onFailure { e ->
                chatError.value = "Не удалось отправить: ${e.message ?: e.javaClass.simpleName}"
            }
        // This runs after both outcomes, so a failed send never leaves chatSending stuck at true.
        chatSending.value = false
    }
}
