/*
 * Writes the passed flag into the shared details state; it sets the value and never flips it.
 */
package com.gallanor.vpn

import androidx.compose.runtime.MutableState

// Sets whether details are shown
internal class AppRootToggleDetails(
    private val showDetails: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(show: Boolean) {
        showDetails.value = show
    }
}
