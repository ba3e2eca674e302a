/*
 * Carries an API error message as an IOException, so handlers that catch IOException also catch
 * it.
 */
package com.gallanor.vpn.data

import java.io.IOException

class ApiException(message: String) : IOException(message)
