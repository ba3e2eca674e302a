/*
 * Builds the main screen for a device that is already set up. It has a header with the login and a
 * support link with an unread badge, optional update and message cards, and a large power button
 * with the connection status. Below sits a settings list for connection mode, ad blocking, direct
 * Russian sites, bypassed apps and device reset. Everything shown comes in as parameters and user
 * choices go out through callbacks; the screen itself keeps only whether the mode and reset
 * dialogs are open. The details sheet follows detailsOpen, so the caller opens and closes it
 * through onToggleDetails.
 */
package com.gallanor.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gallanor.vpn.R

import com.wireguard.android.backend.Tunnel

/**
 * Content for the bypassed-apps row: the label takes all spare width, pushing the chevron to the
 * end.
 */
private val bypassedAppsRow: @Composable (RowScope.() -> Unit) = {
            Text(
                "Приложения в обход VPN",
                Modifier.weight(1f), color = onBackground, fontSize = 13.sp
            )
            Icon(
                Icons.Default.ChevronRight, contentDescription = null,
                Modifier.size(15.dp), tint = muted
            )
        }

private val closeLabel: @Composable (RowScope.() -> Unit) = {
            Text("Закрыть", color = accent)
        }

private val modeDialogTitle: @Composable (() -> Unit) = {
            Text("Способ подключения", fontSize = 16.sp)
        }

/**
 * The modes in the order the dialog lists them. Only mode reaches onModeChange; an unknown stored
 * mode is shown as its raw value.
 */
private val modeOptions = listOf(
    ModeOption("auto", "Авто", "WireGuard, при сбое — обход блокировок"),
    ModeOption("wireguard", "WireGuard", "Быстрый, если сеть его пропускает"),
    ModeOption("vless", "Обход блокировок", "Когда WireGuard блокируют"),
    ModeOption("turn", "Белые списки", "Когда пускают только разрешённые сайты"),
)

@Composable
fun StatusScreen(
    username: String,
    state: Tunnel.State,
    connecting: Boolean,
    accessDisabled: Boolean,
    // The details sheet shows the handshake time; the main screen does not.
    lastHandshakeAt: Long?,
    error: String?,
    broadcastMessage: String?,
    userMessage: String?,
    updateVersion: String?,
    updateProgress: Int?,
    updateNote: String?,
    reinstallInstruction: Boolean,
    forceUpdate: Boolean,
    onUpdateClick: () -> Unit,
    onUpdateDismiss: () -> Unit,
    details: ConnectionDetails,
    detailsOpen: Boolean,
    onToggleDetails: (Boolean) -> Unit,
    onMeasureSpeed: () -> Unit,
    onOpenVpnSettings: () -> Unit,
    adBlockEnabled: Boolean,
    onAdBlockChange: (Boolean) -> Unit,
    mode: String,
    engine: String?,
    modeBusy: Boolean,
    onModeChange: (String) -> Unit,
    ruDirect: Boolean,
    onRuDirectChange: (Boolean) -> Unit,
    onOpenApps: () -> Unit,
    unreadChat: Int,
    onOpenChat: () -> Unit,
    onConnectionToggle: (Boolean) -> Unit,
    onResetDevice: () -> Unit,
) {
    val haptics = LocalHapticFeedback.current
    // Both dialog flags are saveable, so an open dialog comes back after activity recreation. The
    // details sheet, by contrast, follows detailsOpen from the caller.
    var modeDialogOpen by rememberSaveable { mutableStateOf(false) }
    var resetDialogOpen by rememberSaveable { mutableStateOf(false) }
    // up and connecting are separate inputs and can both be true. Each check below tests up first,
    // so up wins in that case.
    val up = state == Tunnel.State.UP

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // ── шапка: логин и чат с поддержкой ──────────────────────────────────
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The login takes the spare width, which pushes the support link to the right edge.
            Text("@$username", Modifier.weight(1f), color = muted, fontSize = 13.sp)
            Row(
                Modifier
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null, onClick = onOpenChat,
                    )
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "ПОДДЕРЖКА", color = if (unreadChat > 0) accent else muted,
                    fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.5.sp,
                )
                // The badge appears only for a positive count.
                if (unreadChat > 0) {
                    // The 16dp minimum keeps a single digit inside a circle. Longer counts widen
                    // the box, and the CircleShape background then becomes a pill.
                    Box(
                        Modifier
                            .padding(start = 6.dp)
                            .defaultMinSize(minWidth = 16.dp, minHeight = 16.dp)
                            .background(accent, CircleShape)
                            .padding(horizontal = 4.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("$unreadChat", color = Color.Black, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }

        // ── обновление ─────────────────────────────────────────────────────────
        if (updateVersion != null) {
            // Whether the banner appears depends only on updateVersion; progress, note and
            // forceUpdate change only its contents.
            UpdateBanner(
                version = updateVersion,
                progress = updateProgress,
                note = updateNote,
                forceUpdate = forceUpdate,
                onUpdateClick = onUpdateClick,
                onUpdateDismiss = onUpdateDismiss,
            )
        }
        // Blank messages are treated as no message.
        if (!broadcastMessage.isNullOrBlank()) MessageCard("ОБЪЯВЛЕНИЕ", broadcastMessage)
        if (!userMessage.isNullOrBlank()) MessageCard("СООБЩЕНИЕ", userMessage)

        // ── кнопка питания и статус ──────────────────────────────────────────
        // A connect in progress counts as connected, so a tap during it cancels.
        val active = up || connecting
        // The border uses the connected colour when up, a half-alpha accent while connecting, and
        // idle otherwise; the faint accent fill shows only when up. While access is disabled the
        // clickable is off, so taps do nothing.
        Box(
            Modifier
                .padding(top = 44.dp)
                .size(148.dp)
                .clip(CircleShape)
                .border(1.dp, if (up) connected else if (connecting) accent.copy(alpha = 0.5f) else idle, CircleShape)
                .background(if (up) accent.copy(alpha = 0.06f) else Color.Transparent)
                .clickable(
                    enabled = !accessDisabled,
                    role = Role.Button,
                    onClick = ConnectionToggleAction(haptics, onConnectionToggle, connected = active),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // This spinner fills the same 148dp circle and shows only while connecting and not yet
            // up.
            if (connecting && !up) {
                CircularProgressIndicator(Modifier.size(148.dp), color = accent, strokeWidth = 1.dp)
            }
            // accessDisabled is checked first, so a disabled account gets the idle tint even while
            // the tunnel is up. For example, up and disabled gives idle, while up alone gives the
            // connected colour.
            Icon(
                painterResource(R.drawable.ic_power), contentDescription = "Подключение",
                Modifier.size(44.dp),
                tint = when {
                    accessDisabled -> idle
                    up -> connected
                    connecting -> accent.copy(alpha = 0.6f)
                    else -> muted
                },
            )
        }
        // up is tested before connecting, so a state that is both reads as connected.
        Text(
            text = when {
                up -> "ПОДКЛЮЧЕНО"
                connecting -> "ПОДКЛЮЧАЕМ…"
                else -> "ОТКЛЮЧЕНО"
            },
            modifier = Modifier.padding(top = 24.dp),
            color = if (up) connected else onBackground,
            fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 4.sp,
        )
        Box(Modifier.padding(top = 6.dp).width(24.dp).height(1.dp).background(if (up) accent else divider))
        // The engine hint names only the fallback engines; plain WireGuard needs no explanation.
        val engineHint = when (engine) {
            "vless" -> "через обход блокировок"
            "turn" -> "через белые списки"
            else -> null
        }
        // The engine line appears only while up. For any engine other than the two named, no line
        // appears.
        if (up && engineHint != null) {
            Text(engineHint, Modifier.padding(top = 10.dp), color = muted, fontSize = 12.sp)
        }
        if (accessDisabled) {
            Text(
                "Доступ отключён администратором", Modifier.padding(top = 10.dp),
                color = danger, fontSize = 13.sp, textAlign = TextAlign.Center,
            )
        }
        // The error string is shown as passed, in the danger colour.
        if (error != null) {
            Text(
                error, Modifier.padding(top = 10.dp),
                color = danger, fontSize = 12.sp, textAlign = TextAlign.Center,
            )
        }
        // The 8dp padding after clickable lies inside the tap area, so the touch target is larger
        // than the text.
        Text(
            "ПОДРОБНЕЕ",
            Modifier
                .padding(top = 18.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null, onClick = OpenDetailsAction(onToggleDetails),
                )
                .padding(8.dp),
            color = muted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.5.sp,
        )

        // ── настройки ────────────────────────────────────────────────────────
        Spacer(Modifier.height(28.dp))
        SettingsDivider()
        // Tapping anywhere on the row opens the mode dialog.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { modeDialogOpen = true }
                .padding(vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Способ подключения", Modifier.weight(1f), color = onBackground, fontSize = 13.sp)
            // The spinner only reports a mode switch in progress; the row stays tappable.
            if (modeBusy) {
                CircularProgressIndicator(
                    Modifier.padding(end = 8.dp).size(12.dp), color = accent, strokeWidth = 1.5.dp,
                )
            }
            // Looks up the title for the current mode, so "vless" shows "Обход блокировок" and any
            // unlisted value such as "x" shows "x".
            Text(modeOptions.firstOrNull { it.mode == mode }?.title ?: mode, color = accent, fontSize = 13.sp)
        }
        SettingsDivider()
        // The switch state is owned by the caller; this row only reports the flipped value through
        // onAdBlockChange.
        SwitchRow("Блокировка рекламы", adBlockEnabled, onAdBlockChange)
        // RU sites can only go direct through the Xray engine, which vless and auto may use.
        if (mode == "vless" || mode == "auto") {
            SettingsDivider()
            SwitchRow("Российские сайты напрямую", ruDirect, onRuDirectChange)
        }
        SettingsDivider()
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onOpenApps)
                .padding(vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = bypassedAppsRow,
        )
        SettingsDivider()

        // This link only opens the confirmation dialog; onResetDevice is never called directly
        // from here.
        Text(
            "Сбросить устройство",
            Modifier
                .padding(top = 28.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { resetDialogOpen = true }
                .padding(8.dp),
            color = mutedFaint, fontSize = 12.sp,
        )
    }

    // Dismissing the sheet calls onToggleDetails(false). The sheet stays composed until the caller
    // sets detailsOpen to false.
    if (detailsOpen) {
        DetailsSheet(details, onMeasureSpeed, onOpenVpnSettings, onDismiss = { onToggleDetails(false) })
    }

    if (modeDialogOpen) {
        // Picking a mode closes the dialog first; picking the current one still reports it.
        val select: (String) -> Unit = { picked ->
            modeDialogOpen = false
            onModeChange(picked)
        }
        // Dismissing or pressing the close button only closes the dialog; a mode is reported only
        // when a row is tapped.
        AlertDialog(
            onDismissRequest = { modeDialogOpen = false },
            confirmButton = { TextButton(onClick = { modeDialogOpen = false }, content = closeLabel) },
            title = modeDialogTitle,
            text = {
                Column {
                    modeOptions.forEach { option ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable(onClick = ModeSelectAction(select, option))
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick = null makes the radio button display-only, so the row's
                            // clickable handles the tap. Only the option whose mode equals the
                            // current mode is selected, and none is when the mode is unlisted.
                            RadioButton(
                                selected = option.mode == mode, onClick = null,
                                colors = RadioButtonDefaults.colors(selectedColor = accent, unselectedColor = muted),
                            )
                            Column(Modifier.padding(start = 12.dp)) {
                                Text(option.title, color = onBackground, fontSize = 14.sp)
                                Text(option.hint, color = muted, fontSize = 11.sp)
                            }
                        }
                    }
                }
            },
            containerColor = surface,
        )
    }

    // Only the confirm button calls onResetDevice, after closing the dialog. Cancel and tapping
    // outside just close it.
    if (resetDialogOpen) {
        AlertDialog(
            onDismissRequest = { resetDialogOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    resetDialogOpen = false
                    onResetDevice()
                }) { Text("Сбросить", color = danger) }
            },
            dismissButton = {
                TextButton(onClick = { resetDialogOpen = false }) { Text("Отмена", color = muted) }
            },
            title = { Text("Отвязать это устройство?", fontSize = 16.sp) },
            text = {
                Text(
                    "VPN отключится, а для входа понадобится новый код приглашения.",
                    color = muted, fontSize = 13.sp,
                )
            },
            containerColor = surface,
        )
    }
}

/**
 * Without forceUpdate the banner can be put off with «Позже». The button is disabled while a
 * download runs; with a reinstall instruction it still calls onUpdateClick, which opens the site.
 */
@Composable
private fun UpdateBanner(
    version: String,
    progress: Int?,
    note: String?,
    forceUpdate: Boolean,
    onUpdateClick: () -> Unit,
    onUpdateDismiss: () -> Unit,
) {
    Column(
        Modifier
            .padding(top = 16.dp)
            .fillMaxWidth()
            .border(1.dp, accent.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
            .padding(16.dp),
    ) {
        Text("Доступна версия $version", color = onBackground, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        if (note != null) {
            Text(note, Modifier.padding(top = 6.dp), color = muted, fontSize = 12.sp)
        }
        // The percentage is printed as given, but the bar value is clamped to 0–100. For example,
        // 42 fills 0.42 of the bar, while 130 prints "130%" and fills the bar completely.
        if (progress != null) {
            Text("Загрузка $progress%", Modifier.padding(top = 8.dp), color = muted, fontSize = 12.sp)
            LinearProgressIndicator(
                progress = { progress.coerceIn(0, 100) / 100f },
                modifier = Modifier.padding(top = 6.dp).fillMaxWidth(),
                color = accent,
                trackColor = divider,
            )
        }
        Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Button(
                onClick = onUpdateClick,
                enabled = progress == null,
                shape = RoundedCornerShape(6.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Color.Black),
            ) { Text("Обновить", fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
            if (!forceUpdate) {
                TextButton(onClick = onUpdateDismiss, Modifier.padding(start = 8.dp)) {
                    Text("Позже", color = muted, fontSize = 13.sp)
                }
            }
        }
    }
}

@Composable
private fun MessageCard(label: String, message: String) {
    // A filled surface card with a small caption above the message. StatusScreen passes only
    // non-blank messages here.
    Column(
        Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .background(surface, RoundedCornerShape(8.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text(label, color = mutedFaint, fontSize = 9.sp, letterSpacing = 2.sp)
        Text(message, Modifier.padding(top = 6.dp), color = onBackground, fontSize = 13.sp)
    }
}

/**
 * The whole row toggles, so tapping the label flips the switch too; the switch itself only draws.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = onBackground, fontSize = 13.sp)
        Switch(checked = checked, onCheckedChange = null, colors = hvzeSwitchColors())
    }
}

@Composable
private fun SettingsDivider() {
    // A full-width 1dp rule with no padding, so the rows around it supply their own vertical
    // spacing.
    Box(Modifier.fillMaxWidth().height(1.dp).background(divider))
}

/** Shared with the apps screen so both switch styles stay identical. */
@Composable
internal fun hvzeSwitchColors() = SwitchDefaults.colors(
    checkedThumbColor = Color.Black,
    checkedTrackColor = accent,
    checkedBorderColor = accent,
    uncheckedThumbColor = muted,
    uncheckedTrackColor = surface,
    uncheckedBorderColor = divider,
)
