/*
 * Queries activities in the launcher category and reduces them to one AppInfo per package, with
 * its label and icon, leaving out this app and sorting case-insensitively by label.
 */
package com.gallanor.vpn.data

import android.content.Context
import android.content.Intent

/** Apps with a launcher entry, except this one, sorted by label. */
fun loadLaunchableApps(context: Context): List<AppInfo> {
    val pm = context.packageManager
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    // distinctBy keeps a package with several launcher activities to one entry.
    return pm.queryIntentActivities(launcher, 0)
        .map { it.activityInfo.applicationInfo }
        .filter { it.packageName != context.packageName }
        .distinctBy { it.packageName }
        .map { AppInfo(it.packageName, pm.getApplicationLabel(it).toString(), pm.getApplicationIcon(it)) }
        .sortedBy { it.label.lowercase() }
}
