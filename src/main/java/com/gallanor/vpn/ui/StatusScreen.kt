package com.gallanor.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver is what makes Modifier.weight available. weight(1f) gives the label all
 * leftover width, which pushes the chevron to the end of the row.
 */
private val statusScreenLambda1: @Composable (RowScope.() -> Unit) = {
            Text(
                "Приложения в обход VPN",
                Modifier.weight(1f), color = onBackground, fontSize = 13.sp
            )
            Icon(
                Icons.Default.ChevronRight, contentDescription = null,
                Modifier.size(15.dp), tint = muted
            )
        }

private val statusScreenLambda2: @Composable (RowScope.() -> Unit) = {
            Text("Закрыть", color = accent)
        }

private val statusScreenLambda3: @Composable (() -> Unit) = {
            Text("Способ подключения", fontSize = 16.sp)
        }
