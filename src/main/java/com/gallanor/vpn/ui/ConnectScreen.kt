package com.gallanor.vpn.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

private val connectScreenLambda1: @Composable (() -> Unit) = {
                Text("Код приглашения")
            }

/**
 * The icon is decorative, so the null contentDescription keeps screen readers from announcing it.
 */
private val connectScreenLambda2: @Composable (() -> Unit) = {
                Icon(Icons.Default.ConfirmationNumber, contentDescription = null, tint = muted)
            }

/**
 * The hint states the login format (Latin letters, digits, hyphen and underscore, 3–24 characters)
 * and says to enter the same login on a second device.
 */
private val connectScreenLambda3: @Composable (() -> Unit) = {
                Text(
                    "Латиница, цифры, - и _ (3–24 символа).\nДля второго устройства введите тот же логин.",
                    color = mutedFaint, fontSize = 11.sp, lineHeight = 15.sp
                )
            }

private val connectScreenLambda4: @Composable (() -> Unit) = {
                Icon(Icons.Default.Person, contentDescription = null, tint = muted)
            }
