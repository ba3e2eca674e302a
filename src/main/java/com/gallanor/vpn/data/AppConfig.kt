/*
 * Compile-time constant holding the default server base URL as a string.
 */
package com.gallanor.vpn.data

const val DEFAULT_SERVER_BASE_URL = "https://api.example"
