/*
 * Renders installed apps with switches that mark packages as excluded from the VPN. The screen
 * holds no state. It draws apps and excluded exactly as given and reports each toggle through
 * onToggle with the package name and new value. The caller must therefore update excluded for a
 * switch to move. An empty apps list shows a loading message in place of the list.
 */
package com.gallanor.vpn.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap

import com.gallanor.vpn.data.AppInfo

/**
 * onBack serves both the header arrow and the system back gesture, so both leave the same way.
 */
@Composable
fun AppsScreen(
    apps: List<AppInfo>,
    excluded: Set<String>,
    onToggle: (packageName: String, exclude: Boolean) -> Unit,
    onBack: () -> Unit,
) {
    // Системная «Назад» возвращает на главный экран, а не закрывает приложение.
    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize()) {
        // шапка
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No ripple is drawn. Because padding comes after clickable, the touch area is 36 dp
            // around a 20 dp icon.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack, "Назад",
                Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null, onClick = onBack,
                ).padding(8.dp).size(20.dp),
                tint = onBackground,
            )
            // weight(1f) gives the title the rest of the row beside the arrow.
            Text(
                "Приложения в обход VPN", Modifier.padding(start = 4.dp).weight(1f),
                color = onBackground, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        Text(
            "Отмеченные приложения ходят в интернет напрямую, мимо VPN.",
            Modifier.padding(horizontal = 28.dp).padding(bottom = 12.dp),
            color = muted, fontSize = 12.sp,
        )

        // The list arrives asynchronously, so an empty one most likely means it is still loading.
        if (apps.isEmpty()) {
            // weight(1f) fills the space below the header, whether the message or the list is
            // shown.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text("Загружаем список приложений…", color = muted, fontSize = 13.sp, textAlign = TextAlign.Center)
            }
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 4.dp),
            ) {
                // Package names are unique, so they are safe list keys.
                items(apps, key = { it.packageName }) { app ->
                    AppRow(app, app.packageName in excluded) { onToggle(app.packageName, it) }
                }
            }
        }
    }
}

/** The whole row toggles; the switch only shows the state. */
@Composable
private fun AppRow(app: AppInfo, excluded: Boolean, onToggle: (Boolean) -> Unit) {
    // A fixed 48×48 size, because a drawable may report no intrinsic size (0 or -1). An icon that
    // cannot be drawn is simply left out.
    val icon = remember(app.icon) {
        // Keyed by the drawable, the bitmap is rebuilt only when the icon object changes, not on
        // every toggle or recomposition.
        runCatching { app.icon.toBitmap(width = 48, height = 48).asImageBitmap() }.getOrNull()
    }
    // toggleable makes the whole row one click target with Switch semantics and passes onToggle
    // the negated value.
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(value = excluded, role = Role.Switch, onValueChange = onToggle)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Image(bitmap = icon, contentDescription = null, modifier = Modifier.size(32.dp))
        } else {
            // An empty 32 dp box keeps the labels of icon-less rows aligned with the others.
            Box(Modifier.size(32.dp))
        }
        // weight(1f) pushes the switch to the right edge and lets long labels ellipsize.
        Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
            Text(app.label, color = onBackground, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(app.packageName, color = mutedFaint, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // With onCheckedChange null the switch is not clickable itself, so a tap on it reaches the
        // row's toggleable and is handled once.
        Switch(checked = excluded, onCheckedChange = null, colors = hvzeSwitchColors())
    }
}
