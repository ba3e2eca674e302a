/*
 * Behaves like ModeSelectAction, but is private, so only code in this file can use it.
 */
package com.gallanor.vpn.ui

private class ModeSelectActionAlt(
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
