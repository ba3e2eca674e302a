package com.gallanor.vpn

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.gallanor.vpn.data.Prefs
import com.gallanor.vpn.ui.HvzeScreenBackground
import com.gallanor.vpn.ui.hvzeDarkColorScheme
import com.gallanor.vpn.vpn.TunnelManager
import com.wireguard.config.Config

class MainActivity : ComponentActivity() {
    private lateinit var prefs: Prefs
    private lateinit var tunnelManager: TunnelManager

    private var pendingConfig: Config? = null

    /**
     * Registered as a property initializer, so the launcher exists before the activity is started,
     * as registerForActivityResult requires.
     */
    private val vpnPermissionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                pendingConfig?.let { tunnelManager.connect(it) }
            } else {
                // User declined VPN permission — don't pretend we're connected.
                prefs.setVpnWanted(false)
                tunnelManager.reportError("Без разрешения на VPN подключиться нельзя")
            }
            // Cleared in both branches so a later result cannot reuse an old config.
            pendingConfig = null
        }

    // Result is ignored.
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onStart() {
        super.onStart()
        (application as HvzeApp).appVisible = true
    }

    /**
     * Cleared before super.onStop so the watcher stops seeing the app as visible as early as
     * possible.
     */
    override fun onStop() {
        (application as HvzeApp).appVisible = false
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as HvzeApp
        prefs = app.prefs
        tunnelManager = app.tunnelManager

        setContent {
            MaterialTheme(colorScheme = hvzeDarkColorScheme) {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    HvzeScreenBackground {
                        AppRoot(
                            prefs = prefs,
                            tunnelManager = tunnelManager,
                            onRequestConnect = ::requestConnect,
                            onOpenDownloadPage = ::openDownloadPage,
                            onOpenVpnSettings = ::openVpnSettings,
                            onOnboardingComplete = ::requestNotificationsOnce,
                        )
                    }
                }
            }
        }
    }

    private fun requestConnect(config: Config) {
        // Remember that the user wants the VPN before asking for permission.
        prefs.setVpnWanted(true)
        // Returns null when permission is already granted, and then the tunnel connects at once.
        val prepIntent = VpnService.prepare(this)
        if (prepIntent != null) {
            pendingConfig = config
            vpnPermissionLauncher.launch(prepIntent)
        } else {
            tunnelManager.connect(config)
        }
    }

    private fun requestNotificationsOnce() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (prefs.notificationsAsked) return
        // Marked before the check, so the prompt is tried at most once, whether permission was
        // granted or not.
        prefs.notificationsAsked = true
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun openVpnSettings() {
        // Starting the settings screen can throw ActivityNotFoundException. Any failure here is
        // dropped.
        runCatching {
            startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
        }
    }

    private fun openDownloadPage() {
        val url = prefs.serverBaseUrl ?: "https://downloads.example"
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
