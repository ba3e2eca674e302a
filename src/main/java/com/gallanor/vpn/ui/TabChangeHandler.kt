/*
 * Receives a tab index and writes it into the shared int state, so readers of it see the new tab;
 * the index is not range-checked.
 */
package com.gallanor.vpn.ui

import androidx.compose.runtime.MutableIntState

private class TabChangeHandler(
    private val tabDelegate: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        tabDelegate.intValue = index
    }
}
