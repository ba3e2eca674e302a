/*
 * Suspending wrapper that forwards prefs, client and queue unchanged to flushPendingLogs, so it
 * must be called from a coroutine.
 */
package com.gallanor.vpn

import com.gallanor.vpn.data.ApiClient
import com.gallanor.vpn.data.PendingLogQueue
import com.gallanor.vpn.data.Prefs

// Delegates to the suspend flushPendingLogs helper
internal suspend fun flushLogs(
    prefs: Prefs,
    apiClient: ApiClient,
    pendingLogs: PendingLogQueue
) {
    flushPendingLogs(prefs, apiClient, pendingLogs)
}
