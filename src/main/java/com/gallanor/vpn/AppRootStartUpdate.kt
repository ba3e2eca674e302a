/*
 * Wraps startUpdate as a no-argument callback bound to the updater, API client, log queue and
 * preferences given at construction. Progress and checksum are read from their states each time it
 * is invoked, and note and progress writes go back into those states through lambdas.
 */
package com.gallanor.vpn

import androidx.compose.runtime.MutableState

import com.gallanor.vpn.data.ApiClient
import com.gallanor.vpn.data.AppUpdater
import com.gallanor.vpn.data.PendingLogQueue
import com.gallanor.vpn.data.Prefs

import kotlinx.coroutines.CoroutineScope

// Starts the app update with the captured state
internal class AppRootStartUpdate(
    private val reinstallRequired: Boolean,
    private val openDownloadPage: () -> Unit,
    private val prefs: Prefs,
    private val updater: AppUpdater,
    private val scope: CoroutineScope,
    private val updateProgress: MutableState<Int?>,
    private val updateNote: MutableState<String?>,
    private val latestSha256: MutableState<String?>,
    private val apiClient: ApiClient,
    private val pendingLogs: PendingLogQueue
) : () -> Unit {
    override fun invoke() {
        // reinstallRequired is fixed at construction, so a changed value needs a new instance.
        startUpdate(
            reinstallRequired = reinstallRequired,
            openDownloadPage = openDownloadPage,
            prefs = prefs,
            updater = updater,
            scope = scope,
            progress = updateProgress.value,
            setProgress = { updateProgress.value = it },
            setNote = { updateNote.value = it },
            sha256 = latestSha256.value,
            client = apiClient,
            logQueue = pendingLogs
        )
    }
}
