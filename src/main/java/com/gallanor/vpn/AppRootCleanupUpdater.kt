/*
 * Wraps AppUpdater.cleanup in a suspend call; the scope argument is unused, so cleanup runs in the
 * caller's coroutine.
 */
package com.gallanor.vpn

import com.gallanor.vpn.data.AppUpdater

import kotlinx.coroutines.CoroutineScope

private class AppRootCleanupUpdater(
    private val updater: AppUpdater,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        updater.cleanup()
    }
}
