/*
 * Describes one selectable mode: the key sent on selection, plus display text.
 */
package com.gallanor.vpn.ui

internal data class ModeOption(
    val mode: String,
    val title: String,
    val hint: String,
)
