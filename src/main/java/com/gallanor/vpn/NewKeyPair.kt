/*
 * Creates a new WireGuard key pair on the default dispatcher, off the caller's thread.
 */
package com.gallanor.vpn

import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun newKeyPair(): KeyPair = withContext(Dispatchers.Default) { KeyPair() }
