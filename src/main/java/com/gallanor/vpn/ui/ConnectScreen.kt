/*
 * Renders the two screens a device sees before it has VPN access: a sign-in form and a waiting
 * view with a cancel action. The form can ask an administrator for access with only a login, or
 * submit an invite code together with a login the user picks. ConnectScreen keeps the typed text
 * and the code/no-code mode as local state and checks the login against usernamePattern. It then
 * hands the normalized values to onRequestAccess or onSubmit, while loading and errorMessage flow
 * back in from the caller. WaitingScreen keeps no state of its own beyond its pulse animation and
 * only forwards taps to onCancel.
 */
package com.gallanor.vpn.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.gallanor.vpn.R

private val inviteCodeLabel: @Composable (() -> Unit) = {
                Text("Код приглашения")
            }

private val inviteCodeIcon: @Composable (() -> Unit) = {
                Icon(Icons.Default.ConfirmationNumber, contentDescription = null, tint = muted)
            }

private val usernameHint: @Composable (() -> Unit) = {
                Text(
                    "Латиница, цифры, - и _ (3–24 символа).\nДля второго устройства введите тот же логин.",
                    color = mutedFaint, fontSize = 11.sp, lineHeight = 15.sp
                )
            }

private val usernameIcon: @Composable (() -> Unit) = {
                Icon(Icons.Default.Person, contentDescription = null, tint = muted)
            }

/**
 * Whole-string check for 3 to 24 characters, using only ASCII lowercase letters, digits,
 * underscore and hyphen. It runs on the trimmed, lowercased login, so uppercase input still
 * passes, but inner spaces and Cyrillic letters do not.
 */
private val usernamePattern = Regex("^[a-z0-9_-]{3,24}$")

/**
 * The caller drives loading and errorMessage. Each button press calls exactly one of
 * onRequestAccess or onSubmit, chosen by the current mode.
 */
@Composable
fun ConnectScreen(
    loading: Boolean,
    errorMessage: String?,
    onRequestAccess: (username: String) -> Unit,
    onSubmit: (key: String, username: String) -> Unit,
) {
    // Only the mode flag is saveable and survives activity recreation. The two text values below
    // use plain remember, so they start empty again after a configuration change.
    var haveCode by rememberSaveable { mutableStateOf(false) }
    var inviteInput by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    val haptic = LocalHapticFeedback.current

    // The validated and sent login is this normalized form, not the raw field text. For example,
    // typing "  User_1 " yields "user_1", which passes the pattern, while the field keeps showing
    // what was typed.
    val normalized = username.trim().lowercase()
    val usernameValid = usernamePattern.matches(normalized)

    // Starts hidden and targets visible, so the content animates in on first composition.
    val appear = remember {
        MutableTransitionState(initialState = false).apply { targetState = true }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Because appear is remembered, the 500 ms fade and 0.96-to-1 scale play only once; later
        // recompositions, such as typing or switching modes, do not replay them.
        AnimatedVisibility(
            visibleState = appear,
            enter = fadeIn(animationSpec = tween(500)) +
                scaleIn(animationSpec = tween(500), initialScale = 0.96f),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                    painter = painterResource(R.drawable.logo_white),
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                )
                Text(
                    text = "HVZE",
                    modifier = Modifier.padding(top = 14.dp),
                    color = onBackground,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 6.sp,
                )
                Box(
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .width(24.dp)
                        .height(1.dp)
                        .background(accent),
                )

                Text(
                    text = if (haveCode) "Личный VPN — по приглашению"
                           else "Введите логин — администратор подтвердит доступ",
                    modifier = Modifier.padding(top = 16.dp, bottom = 40.dp),
                    color = muted,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )

                // The invite field exists only in code mode, but inviteInput is held outside this
                // branch. Text typed here is therefore kept when the user toggles to request mode
                // and back.
                if (haveCode) {
                    OutlinedTextField(
                        value = inviteInput,
                        onValueChange = { inviteInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Код приглашения") },
                        leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
                        singleLine = true,
                        shape = RoundedCornerShape(6.dp),
                        colors = fieldColors(),
                    )
                }

                // Both modes share this field; only its label changes, and the format hint under
                // it appears only in request mode.
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    label = { Text(if (haveCode) "Придумайте логин" else "Ваш логин") },
                    leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
                    supportingText = if (!haveCode) {
                        { Text("3–24 символа: a–z, 0–9, _ и -") }
                    } else null,
                    singleLine = true,
                    shape = RoundedCornerShape(6.dp),
                    colors = fieldColors(),
                )

                // Shown exactly as given by the caller; nothing in this composable sets or clears
                // it.
                if (errorMessage != null) {
                    Text(
                        text = errorMessage,
                        modifier = Modifier.padding(top = 14.dp),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 13.sp,
                    )
                }
                // Enabled only when nothing is in flight, the normalized login matches the pattern
                // and, in code mode, the invite is not blank. For example, login "ab" keeps it
                // disabled because it is too short, and so does an invite of only spaces in code
                // mode.
                val ready = !loading && usernameValid && (!haveCode || inviteInput.isNotBlank())

                // Haptic feedback fires before the callback. In code mode the invite text is
                // passed exactly as typed, without trimming, together with the normalized login.
                Button(
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        if (haveCode) onSubmit(inviteInput, normalized)
                        else onRequestAccess(normalized)
                    },
                    modifier = Modifier
                        .padding(top = 24.dp)
                        .fillMaxWidth()
                        .height(52.dp),
                    enabled = ready,
                    shape = RoundedCornerShape(6.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = accent,
                        contentColor = androidx.compose.ui.graphics.Color.Black,
                    ),
                ) {
                    // The spinner sits before the label only while loading; ready is false then,
                    // so the button is also disabled.
                    if (loading) {
                        CircularProgressIndicator(
                            modifier = Modifier.padding(end = 10.dp).size(18.dp),
                            color = androidx.compose.ui.graphics.Color.Black,
                            strokeWidth = 2.dp,
                        )
                    }
                    // loading is checked before haveCode so a progress label wins over an action
                    // label. Loading in code mode shows the connecting text, loading without a
                    // code shows the sending text, and only when idle does the mode choose the
                    // action label.
                    Text(
                        text = when {
                            loading && haveCode -> "ПОДКЛЮЧАЕМ…"
                            loading -> "ОТПРАВЛЯЕМ…"
                            haveCode -> "ПОДКЛЮЧИТЬСЯ"
                            else -> "ЗАПРОСИТЬ ДОСТУП"
                        },
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 1.5.sp,
                    )
                }

                // A remembered source with indication = null gives this text link no ripple.
                // Tapping it flips between request and code mode without clearing either field.
                val toggleSource = remember { MutableInteractionSource() }
                Text(
                    text = if (haveCode) "ЗАПРОСИТЬ ДОСТУП БЕЗ КОДА"
                           else "У МЕНЯ ЕСТЬ КОД ПРИГЛАШЕНИЯ",
                    modifier = Modifier
                        .padding(top = 22.dp)
                        .clickable(interactionSource = toggleSource, indication = null) {
                            haveCode = !haveCode
                        },
                    color = muted,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.5.sp,
                )
            }
        }
    }
}

/**
 * Pending-request view: a pulsing ring around a spinner, a heading, an explanation, the login with
 * the device name, and a text action that only calls onCancel.
 */
@Composable
fun WaitingScreen(
    username: String,
    deviceName: String,
    onCancel: () -> Unit,
) {
    val cancelSource = remember { MutableInteractionSource() }
    // Drives the ring border's alpha, moving 0.35 to 1.0 over 1400 ms and back again because of
    // Reverse, so one bright-and-dim cycle takes 2.8 s. It keeps running for as long as this
    // screen is composed.
    val pulse by rememberInfiniteTransition(label = "waitPulse").animateFloat(
        initialValue = 0.35f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(1400),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "ring",
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 96dp circle outlined in accent at the pulsing alpha, with a steady 28dp spinner
        // centred inside.
        Box(
            modifier = Modifier
                .size(96.dp)
                .border(1.dp, accent.copy(alpha = pulse), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = accent,
                strokeWidth = 1.5.dp,
            )
        }

        Text(
            text = "ЖДЁМ ПОДТВЕРЖДЕНИЯ",
            modifier = Modifier.padding(top = 32.dp),
            color = onBackground,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 4.sp,
        )
        Text(
            text = "Запрос отправлен администратору.\n" +
                "Как только он одобрит, подключение настроится само — " +
                "приложение можно не закрывать.",
            modifier = Modifier.padding(top = 14.dp),
            color = muted,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
        // Rendered as "@login · device"; for example, username "user_1" and device "phone" give
        // "@user_1 · phone". Both values are shown as passed.
        Text(
            text = "@$username · $deviceName",
            modifier = Modifier.padding(top = 22.dp),
            color = mutedFaint,
            fontSize = 12.sp,
        )

        Text(
            text = "ОТМЕНИТЬ ЗАПРОС",
            modifier = Modifier
                .padding(top = 40.dp)
                .clickable(interactionSource = cancelSource, indication = null) {
                    onCancel()
                },
            color = muted,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.5.sp,
        )
    }
}

/**
 * Both text fields use these outline colours: accent for the border, label and cursor when
 * focused, and the divider border with a muted label otherwise.
 */
@Composable
private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = accent,
    unfocusedBorderColor = divider,
    focusedLabelColor = accent,
    unfocusedLabelColor = muted,
    cursorColor = accent,
)
