/*
 * Downloads an update through AppUpdater, passing the expected SHA-256 value and a callback that
 * writes progress into Compose state, then installs the file.
 */
package com.gallanor.vpn

import androidx.compose.runtime.MutableState

import com.gallanor.vpn.data.AppUpdater

fun runUpdate(
    updater: AppUpdater,
    baseUrl: String,
    latestSha256: MutableState<String>,
    updateProgress: MutableState<Int>,
) {
    val file = updater.download(
        baseUrl,
        latestSha256.value,
        UpdateProgressLambda(updateProgress),
    )
    // Install runs only after download returns, so an exception from download skips it.
    updater.install(file)
}
