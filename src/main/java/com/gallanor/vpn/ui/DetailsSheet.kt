/*
 * Shows connection details in a modal bottom sheet with two tabs. The first tab holds traffic
 * counters, ping figures and an on-demand speed test; the second holds device key/value rows and
 * the always-on VPN status. DetailsSheet renders one ConnectionDetails snapshot, keeps only the
 * selected tab as state, and sends every user action straight back through onRunSpeedTest,
 * onOpenVpnSettings or onDismiss. Private helpers draw the tabs, rows and dividers. Plain
 * functions format byte counts, speeds and elapsed time, and derive a one-line quality hint from a
 * speed result.
 */
package com.gallanor.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.gallanor.vpn.data.SpeedResult

private val sheetHandle: @Composable (() -> Unit) = {
        Box(
            Modifier
                .padding(top = 12.dp, bottom = 4.dp)
                .size(width = 32.dp, height = 3.dp)
                .background(divider, RoundedCornerShape(2.dp))
        )
    }

/**
 * Bottom-sheet details panel: traffic, connection quality and app info.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetailsSheet(
    details: ConnectionDetails,
    onRunSpeedTest: () -> Unit,
    onOpenVpnSettings: () -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet straight to full height with no half-open stop.
    // Dismissing it reports through onDismiss, and the caller decides whether the sheet goes away.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The custom handle is a 32×4dp bar in the divider colour, and the scrim behind the sheet is
    // black at 60% alpha.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        containerColor = surface,
        contentColor = onBackground,
        scrimColor = Color.Black.copy(alpha = 0.6f),
        dragHandle = {
            Box(
                Modifier
                    .padding(top = 10.dp)
                    .size(width = 32.dp, height = 4.dp)
                    .background(divider, RoundedCornerShape(2.dp)),
            )
        },
    ) {
        // The content scrolls when it doesn't fit. The padding modifiers come after
        // verticalScroll, so the padding is part of the scrolled content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                // Keep the content above the system navigation bar.
                .navigationBarsPadding()
                .padding(horizontal = 28.dp)
                .padding(bottom = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(12.dp))

            // The active tab survives configuration changes.
            var tab by rememberSaveable { mutableIntStateOf(0) }
            SheetTabs(selected = tab, onSelect = { tab = it })

            // One tabbed card with a minimum height, so switching tabs
            // doesn't resize it abruptly.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 300.dp)
                    .padding(top = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Index 0 shows the overview; any other value, including 1 from SheetTabs, shows
                // the device tab.
                if (tab == 0) {
                    // ── ОБЗОР: трафик, связь, скорость ────────────────
                    SectionTitle("ТРАФИК")
                    // Received and sent totals sit side by side, split by a 1×24dp vertical rule,
                    // and both go through formatBytes.
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Stat(formatBytes(details.rxBytes), "ПРИНЯТО")
                        Box(
                            Modifier
                                .padding(horizontal = 22.dp)
                                .size(1.dp, 24.dp)
                                .background(divider),
                        )
                        Stat(formatBytes(details.txBytes), "ОТПРАВЛЕНО")
                    }

                    SheetDivider()

                    SectionTitle("СВЯЗЬ")
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A missing ping shows as a dash; for example, pingNetworkMs = 42 renders
                        // "42 мс".
                        Stat(
                            details.pingNetworkMs?.let { "$it мс" } ?: "—", "СЕТЬ",
                        )
                        // The VPN ping and its separator appear only while connected, so a
                        // disconnected sheet shows the network figure alone.
                        if (details.connected) {
                            Box(
                                Modifier
                                    .padding(horizontal = 22.dp)
                                    .size(1.dp, 24.dp)
                                    .background(divider),
                            )
                            Stat(
                                details.pingVpnMs?.let { "$it мс" } ?: "—", "VPN",
                            )
                        }
                    }

                    SpeedTest(
                        connected = details.connected,
                        speed = details.speedResult,
                        testing = details.speedTesting,
                        onRunSpeedTest = onRunSpeedTest,
                    )
                } else {
                    // ── УСТРОЙСТВО: где ходит VPN и поведение в фоне ──────────────
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Any of these values may be null, and InfoRow shows null as a dash.
                        // formatAgo also returns null when no handshake time is known.
                        InfoRow("Устройство", details.deviceName)
                        InfoRow("Адрес в туннеле", details.tunnelAddress)
                        InfoRow("DNS", details.dnsLabel)
                        InfoRow("Последний контакт", formatAgo(details.lastHandshakeAt))
                        InfoRow("Сервер", details.serverHost)
                        InfoRow(
                            "Обходят VPN",
                            if (details.bypassedApps == 0) "нет"
                            else "${details.bypassedApps} прил.",
                        )
                        InfoRow("Версия приложения", details.appVersion)
                    }

                    SheetDivider()

                    // Always-on lives with the device details — it's an Android
                    // setting, not something to toggle inside the app.
                    AutoConnectRow(alwaysOn = details.alwaysOn, onOpenVpnSettings = onOpenVpnSettings)
                }
            }
        }
    }
}

/** Segmented tabs sit under the header; the active one is underlined in accent. */
@Composable
private fun SheetTabs(selected: Int, onSelect: (Int) -> Unit) {
    // Tab indices are positions in this list, so only a selected value of 0 or 1 underlines a tab.
    // Each remembered interaction source stays tied to its tab because the list never changes.
    val labels = listOf("ОБЗОР", "УСТРОЙСТВО")
    Row(horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.CenterVertically) {
        labels.forEachIndexed { i, label ->
            val active = i == selected
            val source = remember { MutableInteractionSource() }
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.clickable(interactionSource = source, indication = null) { onSelect(i) },
            ) {
                Text(
                    label,
                    color = if (active) onBackground else mutedFaint,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 3.sp,
                    modifier = Modifier.padding(vertical = 6.dp),
                )
                // The underline is always laid out and is transparent when inactive, so switching
                // tabs does not shift the labels.
                Box(
                    Modifier
                        .size(width = 20.dp, height = 2.dp)
                        .background(if (active) accent else Color.Transparent),
                )
            }
        }
    }
}

/**
 * Always-on VPN readout in the details sheet. Tapping the row opens the
 * system VPN settings.
 *
 *  - [alwaysOn] == true  → "Постоянный VPN" is on for this app.
 *  - [alwaysOn] == false → off; a hint to enable it in the system settings is shown.
 *  - [alwaysOn] == null  → unknown.
 */
@Composable
private fun AutoConnectRow(
    alwaysOn: Boolean?,
    onOpenVpnSettings: () -> Unit,
) {
    // The whole column is one tap target with no ripple, including the hint shown when the setting
    // is off.
    val source = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource = source, indication = null, onClick = onOpenVpnSettings),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Постоянный VPN", color = muted, fontSize = 12.sp)
            // The status text takes the remaining width and aligns to the end of the row. Only the
            // true state is tinted accent.
            Text(
                text = when (alwaysOn) {
                    true -> "включён  ›"
                    false -> "выключен  ›"
                    null -> "настройки  ›"
                },
                modifier = Modifier.weight(1f),
                color = if (alwaysOn == true) accent else onBackground,
                fontSize = 12.sp,
                textAlign = TextAlign.End,
            )
        }
        if (alwaysOn == false) {
            Text(
                "Включите в настройках Android — VPN будет подниматься сам после перезагрузки и смены сети.",
                color = mutedFaint,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        color = mutedFaint,
        fontSize = 9.sp,
        letterSpacing = 2.sp,
        modifier = Modifier.padding(bottom = 12.dp),
    )
}

@Composable
private fun SheetDivider() {
    // A full-width 1dp line with 20dp of space above and below it.
    Box(
        Modifier
            .padding(vertical = 20.dp)
            .fillMaxWidth()
            .height(1.dp)
            .background(divider),
    )
}

@Composable
private fun Stat(value: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = onBackground, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Text(
            label,
            color = mutedFaint,
            fontSize = 9.sp,
            letterSpacing = 1.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/** One key/value line — the label hugs the left, the value is the row's tail. */
@Composable
private fun InfoRow(label: String, value: String?) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = muted, fontSize = 12.sp)
        Text(
            text = value ?: "—",
            color = onBackground,
            fontSize = 12.sp,
            textAlign = TextAlign.End,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            // Take the leftover width so long values ellipsize at the right edge.
            modifier = Modifier.weight(1f).padding(start = 16.dp),
        )
    }
}

/** Runs a speed test on demand; shows the last result + a soft quality hint. */
@Composable
private fun SpeedTest(
    connected: Boolean,
    speed: SpeedResult?,
    testing: Boolean,
    onRunSpeedTest: () -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // While a test runs, this link is disabled, so taps here can't start a second measurement;
        // its label and colour also change to show progress.
        Text(
            text = if (testing) "ЗАМЕР…" else "ПРОВЕРИТЬ СКОРОСТЬ",
            color = if (testing) muted else accent,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.5.sp,
            modifier = Modifier
                .padding(top = 16.dp)
                .clickable(
                    interactionSource = source,
                    indication = null,
                    enabled = !testing,
                    onClick = onRunSpeedTest,
                ),
        )

        // Nothing appears below the link until a first result exists.
        if (speed != null) {
            // With networkMbps 48.2 and vpnMbps 9.5 while connected, the line reads "↓ сеть 48
            // Мбит/с  ·  VPN 9.5 Мбит/с". If both figures are null, or there is only a VPN figure
            // while disconnected, the list is empty and the failure text shows instead.
            val parts = buildList {
                speed.networkMbps?.let { add("сеть ${formatMbps(it)}") }
                // The VPN figure is only shown while connected.
                if (connected) speed.vpnMbps?.let { add("VPN ${formatMbps(it)}") }
            }
            Text(
                text = if (parts.isEmpty()) "Не удалось измерить" else "↓ ${parts.joinToString("  ·  ")}",
                color = onBackground,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 10.dp),
            )
            // A short plain-language hint under the numbers.
            val hint = qualityHint(speed)
            if (hint != null) {
                Text(
                    text = hint,
                    color = muted,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }
}

/**
 * Values of 10 or more print with no decimals and smaller values with one, judged on the raw
 * value. So 9.96 prints "10.0 Мбит/с" and 12.6 prints "13 Мбит/с". String.format uses the default
 * locale, so the decimal separator follows it.
 */
private fun formatMbps(v: Double): String =
    if (v >= 10) String.format("%.0f Мбит/с", v) else String.format("%.1f Мбит/с", v)

/**
 * A single plain-language line from how the two figures compare. Returns null
 * when there is no network figure.
 *
 * Decision order matters — the VPN is only blamed when there is an actual VPN
 * figure AND it's clearly below the network figure. Otherwise, if the network
 * is the slow part, say so.
 */
private fun qualityHint(r: SpeedResult): String? {
    val net = r.networkMbps ?: return null
    val vpn = r.vpnMbps
    // Traced: net 50 with vpn 20 blames the tunnel, since 20 < 30. Net 3 with vpn 2.5 is not below
    // 1.8, so the slow-network line shows. Net 50 with vpn exactly 30 is not below 30, so the
    // no-impact line shows. Net 50 with no VPN figure returns null.
    return when {
        // Real measured overhead through the tunnel.
        vpn != null && vpn < 0.6 * net -> "Через VPN медленнее, чем по самой сети"
        // The network itself is the drag.
        net < 5.0 -> "Медленная сама сеть — VPN здесь ни при чём"
        // A VPN figure that roughly matches the network: fine.
        vpn != null -> "VPN почти не влияет на скорость"
        else -> null
    }
}

/**
 * Time from the given epoch milliseconds to now, floored to the largest whole unit. 125 000 ms
 * gives "2 мин назад", 90 minutes gives "1 ч назад" and 49 hours gives "2 дн назад". A future
 * timestamp gives a negative difference and also reads as just now.
 */
private fun formatAgo(ms: Long?): String? {
    if (ms == null) return null
    val d = System.currentTimeMillis() - ms
    return when {
        d < 60_000 -> "только что"
        d < 3_600_000 -> "${d / 60_000} мин назад"
        d < 86_400_000 -> "${d / 3_600_000} ч назад"
        else -> "${d / 86_400_000} дн назад"
    }
}

/**
 * Divides by 1024 until the value drops below 1024 or reaches terabytes, then prints one decimal.
 * 1536 gives "1.5 КБ", and 1023 stays "1023.0 Б". Larger values stay in ТБ, and negative input
 * skips the loop and prints in bytes.
 */
private fun formatBytes(bytes: Long): String {
    val units = listOf("Б", "КБ", "МБ", "ГБ", "ТБ")
    var value = bytes.toDouble()
    var idx = 0
    while (value >= 1024 && idx < units.size - 1) {
        value /= 1024
        idx++
    }
    return String.format("%.1f %s", value, units[idx])
}
