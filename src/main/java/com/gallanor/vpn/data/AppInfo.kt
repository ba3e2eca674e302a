/*
 * Describes one installed app by its package name, display label and icon Drawable.
 */
package com.gallanor.vpn.data

import android.graphics.drawable.Drawable

data class AppInfo(
    val packageName: String,
    val label: String,
    val icon: Drawable,
)
