/*
 * Loads launchable apps via loadLaunchableApps using the held Context as a suspend call; the scope
 * argument is ignored.
 */
package com.gallanor.vpn

import android.content.Context

import com.gallanor.vpn.data.AppInfo
import com.gallanor.vpn.data.loadLaunchableApps

import kotlinx.coroutines.CoroutineScope

private class AppRootLoadApps(
    private val context: Context,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<AppInfo> = loadLaunchableApps(context)
}
