/*
 * Defines a fixed dark palette and maps it into a Material 3 dark color scheme, where one surface
 * color also fills surfaceVariant and onBackground also serves as onSurface.
 */
package com.gallanor.vpn.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

// ── Color palette ─────────────────────────────────────────────────────────────

internal val background = Color(0xFF000000)
/**
 * Also used as surfaceVariant in the scheme.
 */
internal val surface = Color(0xFF0A0A0A)
internal val divider = Color(0xFF1E1E1E)
internal val onBackground = Color(0xFFF5F5F5)
/**
 * Becomes the scheme's onSurfaceVariant.
 */
internal val muted = Color(0xFF6A6A6A)
internal val mutedFaint = Color(0xFF4A4A4A)

/** Single accent color; connected uses it directly. */
internal val accent = Color(0xFF6FE3FF)

/**
 * Reuses accent, so changing accent recolors connected as well.
 */
internal val connected = accent
internal val idle = Color(0xFF3A3A3A)
/**
 * Serves as the scheme's error color, paired with white onError.
 */
internal val danger = Color(0xFFEF4444)

// ── Color scheme ──────────────────────────────────────────────────────────────

internal val hvzeDarkColorScheme = darkColorScheme(
    primary = accent,
    onPrimary = Color.Black,
    background = background,
    onBackground = onBackground,
    surface = surface,
    onSurface = onBackground,
    surfaceVariant = surface,
    onSurfaceVariant = muted,
    error = danger,
    onError = Color.White,
)
