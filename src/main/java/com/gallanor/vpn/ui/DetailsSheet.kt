package com.gallanor.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Draws a 32×3 dp bar in the divider colour with 2 dp rounded corners, 12 dp of space above and 4
 * dp below.
 */
private val detailsSheetLambda1: @Composable (() -> Unit) = {
        Box(
            Modifier
                .padding(top = 12.dp, bottom = 4.dp)
                .size(width = 32.dp, height = 3.dp)
                .background(divider, RoundedCornerShape(2.dp))
        )
    }
