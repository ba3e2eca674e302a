package com.gallanor.vpn

import android.app.Application
import com.gallanor.vpn.data.Prefs
import com.gallanor.vpn.vpn.ConnectionWatcher
import com.gallanor.vpn.vpn.TunnelManager
import com.gallanor.vpn.vpn.XrayDiagnostics
import com.gallanor.vpn.vpn.connectSavedTunnel
import com.wireguard.android.backend.GoBackend

class HvzeApp : Application() {
    lateinit var prefs: Prefs
        private set
    lateinit var tunnelManager: TunnelManager
        private set

    /**
     * True while MainActivity is started. Read by [ConnectionWatcher].
     */
    @Volatile
    var appVisible: Boolean = false

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)

        // The diagnostics process stops here, so tunnelManager is never set in it and reading it
        // there throws. Prefs is created first because both branches use it.
        if (XrayDiagnostics.isXrayProcess()) {
            XrayDiagnostics.initXrayProcess(this, prefs)
            return
        }

        XrayDiagnostics.init(this, prefs)
        tunnelManager = TunnelManager(this, prefs)

        // Invoked by GoBackend when the VPN is started as always-on;
        // brings the saved tunnel back up, ignoring any failure.
        GoBackend.setAlwaysOnCallback { runCatching { connectSavedTunnel(this, prefs, tunnelManager) } }
        // The lambda reads appVisible on every call, so the watcher sees the current value.
        ConnectionWatcher(this, prefs, tunnelManager) { appVisible }.start()
    }
}
