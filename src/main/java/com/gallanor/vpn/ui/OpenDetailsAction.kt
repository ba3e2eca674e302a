/*
 * A no-argument function that always passes true to the details-open callback.
 */
package com.gallanor.vpn.ui

internal class OpenDetailsAction(
    private val onDetailsOpenChange: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        open()
    }

    fun open() {
        onDetailsOpenChange(true)
    }
}
