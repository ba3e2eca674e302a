/*
 * Binds one ModeOption to a select callback, as a no-argument function passing that option's mode.
 */
package com.gallanor.vpn.ui

internal class ModeSelectAction(
    private val onSelect: (String) -> Unit,
    private val option: ModeOption,
) : () -> Unit {
    override fun invoke() {
        select()
    }

    fun select() {
        onSelect(option.mode)
    }
}
