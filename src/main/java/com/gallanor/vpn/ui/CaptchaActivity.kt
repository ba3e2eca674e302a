/*
 * A standalone activity that sets its own Compose content, using the app's dark scheme and
 * background, and shows a static prompt with a confirm button and a text-only cancel link. It sets
 * no result and keeps no state, so the caller cannot tell from it which control was pressed.
 */
package com.gallanor.vpn.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * TurnClient opens this screen when VK asks for a captcha. The TURN client solves it itself and
 * waits for the user; both buttons just close the screen.
 */
class CaptchaActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContent runs on each onCreate, including after a configuration change. With nothing
        // saved, the screen simply redraws the same prompt.
        setContent {
            MaterialTheme(colorScheme = hvzeDarkColorScheme) {
                HvzeScreenBackground {
                    // ::finish is bound to this instance, so both callbacks close this same
                    // activity.
                    CaptchaPrompt(onConfirm = ::finish, onCancel = ::finish)
                }
            }
        }
    }
}

@Composable
private fun CaptchaPrompt(onConfirm: () -> Unit, onCancel: () -> Unit) {
    // The 32 dp side padding also caps the button's width, since the button uses fillMaxWidth.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "ПРОВЕРКА",
            color = onBackground, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 4.sp,
        )
        Text(
            "VK просит подтвердить, что вы не робот",
            Modifier.padding(top = 14.dp),
            color = muted, fontSize = 13.sp, textAlign = TextAlign.Center,
        )
        // Black text on the accent color. The button fills the column width at a fixed 52 dp
        // height.
        Button(
            onClick = onConfirm,
            modifier = Modifier.padding(top = 32.dp).fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(6.dp),
            colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Color.Black),
        ) {
            Text("Я не робот", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        // Cancel is plain text made clickable with no ripple. The 8 dp padding after clickable
        // widens its touch area, while the 22 dp top padding stays outside it.
        Text(
            "Отмена",
            Modifier
                .padding(top = 22.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null, onClick = onCancel,
                )
                .padding(8.dp),
            color = muted, fontSize = 13.sp,
        )
    }
}
