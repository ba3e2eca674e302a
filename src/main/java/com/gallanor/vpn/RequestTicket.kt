/*
 * Sends the key pair's Base64 public key, with the entered username and device name, to the server
 * at the given base URL and returns the access ticket it issues.
 */
package com.gallanor.vpn

import com.gallanor.vpn.data.AccessTicket
import com.gallanor.vpn.data.ApiClient
import com.wireguard.crypto.KeyPair

internal suspend fun requestTicket(
    serverBaseUrl: String,
    keyPair: KeyPair,
    usernameInput: String,
    deviceName: String,
): AccessTicket {
    val api = ApiClient(serverBaseUrl)
    // Only the public half is sent; the private key never reaches the client here.
    val pub = keyPair.publicKey.toBase64()
    return api.requestAccess(pub, usernameInput, deviceName)
}
