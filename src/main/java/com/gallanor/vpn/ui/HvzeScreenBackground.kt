package com.gallanor.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Black backdrop with a faint accent glow fading out over the top 600 px. The padding keeps the
 * content clear of the status and navigation bars; the backdrop itself is drawn under them.
 */
@Composable
fun HvzeScreenBackground(content: @Composable () -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .background(background)
            .background(Brush.verticalGradient(listOf(accent.copy(alpha = 0.06f), Color.Transparent), endY = 600f))
            .systemBarsPadding(),
    ) {
        content()
    }
}
