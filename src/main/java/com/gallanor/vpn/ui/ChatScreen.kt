/*
 * Renders a chat with the administrator: a header with a back action, a message feed, an optional
 * error line and an input row. The caller owns messages, loading, sending and errorMessage and
 * passes them in; only the draft text and the list scroll position are held here. Pressing send
 * hands the trimmed draft to onSend and clears it at once, so the caller handles delivery and
 * reports failure through errorMessage. Bubbles are aligned and coloured by whether the sender
 * equals "admin", and their time is shown as hours and minutes.
 */
package com.gallanor.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gallanor.vpn.data.ChatMessage

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

@Composable
fun ChatScreen(
    messages: List<ChatMessage>,
    loading: Boolean,
    sending: Boolean,
    errorMessage: String?,
    onSend: (String) -> Unit,
    onBack: () -> Unit,
) {
    // The draft is kept with remember rather than rememberSaveable, so it survives recomposition
    // but not a configuration change.
    var draft by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // автоскролл к последнему сообщению при новых сообщениях / первичной загрузке
    LaunchedEffect(messages.size) {
        // The effect is keyed on the count only, so it reruns when messages are added or removed,
        // not when a message changes in place. The guard avoids scrolling to index -1; with 5
        // messages the target index is 4.
        if (messages.isNotEmpty()) {
            // The scroll runs in the screen's remembered scope rather than the effect's own, so a
            // count change that restarts the effect does not cancel an animation already under
            // way.
            scope.launch { listState.animateScrollToItem(messages.size - 1) }
        }
    }

    // imePadding lifts the whole column, input row included, above the on-screen keyboard.
    Column(Modifier.fillMaxSize().imePadding()) {
        // шапка
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The click is applied before padding and size, so the touch target is the 20dp icon
            // plus 8dp on each side, 36dp in all, with no ripple.
            Icon(
                Icons.Default.ArrowBack, "Назад",
                Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null, onClick = onBack
                ).padding(8.dp).size(20.dp),
                tint = MaterialTheme.colorScheme.onBackground,
            )
            Text(
                "Чат с администратором", Modifier.padding(start = 4.dp).weight(1f),
                color = MaterialTheme.colorScheme.onBackground, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            )
        }

        // лента сообщений
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Branch order matters: loading wins even when messages exist, so a reload hides the
            // current list behind the spinner.
            when {
                loading ->
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center).size(22.dp), color = accent, strokeWidth = 2.dp)

                messages.isEmpty() ->
                    Text(
                        "Сообщений пока нет.\nНапишите, если что-то не работает или есть вопрос — администратор ответит здесь.",
                        Modifier.align(Alignment.Center).padding(horizontal = 32.dp),
                        color = muted, fontSize = 13.sp, textAlign = TextAlign.Center,
                    )

                else -> LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keying by id keeps item identity stable as new messages arrive. Ids must be
                    // unique within the list, because LazyColumn rejects duplicate keys.
                    items(messages, key = { it.id }) { message ->
                        ChatBubble(message)
                    }
                }
            }
        }

        // The error line sits between the feed and the input and takes space only while
        // errorMessage is non-null.
        if (errorMessage != null) {
            Text(
                errorMessage,
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp, textAlign = TextAlign.Center,
            )
        }

        // поле ввода
        val canSend = draft.isNotBlank() && !sending
        // canSend blocks drafts that are empty or whitespace-only, and any send while a previous
        // one is still in progress.
        Row(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(20.dp)).background(surface)
                    .padding(horizontal = 16.dp, vertical = 11.dp)
            ) {
                // The placeholder is drawn beneath the field in the same Box and only for an empty
                // draft, so a single space hides it even though sending stays disabled.
                if (draft.isEmpty()) Text("Написать…", color = muted, fontSize = 14.sp)
                // An edit that would push the draft past 2000 characters is rejected whole, so a
                // paste that overshoots is dropped rather than truncated.
                BasicTextField(
                    value = draft,
                    onValueChange = { if (it.length <= 2000) draft = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = onBackground, fontSize = 14.sp),
                    cursorBrush = SolidColor(accent),
                )
            }
            // With canSend false, the button both switches to the divider colour and ignores taps.
            Box(
                Modifier.padding(start = 10.dp).size(40.dp).clip(CircleShape)
                    .background(if (canSend) accent else divider)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null, enabled = canSend,
                    ) {
                        // Surrounding whitespace is stripped, so "  hi  " is sent as "hi". The
                        // draft is cleared right after, whatever the send's outcome.
                        onSend(draft.trim())
                        draft = ""
                    },
                contentAlignment = Alignment.Center,
            ) {
                // While sending, the spinner replaces the icon; canSend is false then, so taps are
                // ignored.
                if (sending) CircularProgressIndicator(Modifier.size(16.dp), color = onBackground, strokeWidth = 2.dp)
                else Icon(
                    Icons.Default.Send, "Отправить", Modifier.size(16.dp),
                    tint = if (canSend) Color.Black else muted,
                )
            }
        }
    }
}

/** Пузырек сообщения. Сообщения администратора — справа (accent), остальные — слева (surface). */
@Composable
private fun ChatBubble(message: ChatMessage) {
    // The comparison is exact, so any other sender value, including "Admin", renders on the left
    // as a non-admin message.
    val fromAdmin = message.sender == "admin"
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (fromAdmin) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Bubbles shrink to their content but never grow wider than 280dp.
        Column(
            Modifier.widthIn(max = 280.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (fromAdmin) accent else surface)
                .padding(horizontal = 13.dp, vertical = 9.dp),
        ) {
            // The device label appears only on non-admin messages that have a non-blank name,
            // which is what makes the !! on the next line hold.
            if (!fromAdmin && !message.deviceName.isNullOrBlank()) {
                Text(message.deviceName!!, Modifier.padding(bottom = 2.dp), color = muted, fontSize = 10.sp)
            }
            Text(message.body, color = if (fromAdmin) Color.Black else onBackground, fontSize = 14.sp)
            // createdAt is read as epoch milliseconds. Only the hour and minute are shown, so
            // messages from different days show no date.
            Text(
                timeFormat.format(Date(message.createdAt)),
                Modifier.padding(top = 3.dp).align(Alignment.End),
                color = if (fromAdmin) Color.Black.copy(alpha = 0.55f) else mutedFaint, fontSize = 9.sp,
            )
        }
    }
}

/**
 * One formatter is shared by every bubble. HH gives a 24-hour clock, for example 14:05. The
 * default locale is read once, when this file's top-level values are initialised.
 */
private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
