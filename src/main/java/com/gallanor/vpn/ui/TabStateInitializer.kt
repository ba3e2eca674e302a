/*
 * Singleton factory for tab state: each call returns a new, independent MutableIntState that
 * starts at index 0.
 */
package com.gallanor.vpn.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

private object TabStateInitializer : () -> MutableIntState {
    override fun invoke(): MutableIntState {
        return mutableIntStateOf(0)
    }
}
