/*
 * Keeps an ongoing low-priority notification up while the tunnel is up, so the app runs as a
 * foreground service. The companion's onTunnelState is the entry point: the UP state starts the
 * service in the foreground, and every other state stops it. Each start request re-registers the
 * channel and calls startForeground. If any of that throws, the service stops itself. Tapping the
 * notification brings MainActivity forward.
 */
package com.gallanor.vpn.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.gallanor.vpn.MainActivity
import com.gallanor.vpn.R
import com.wireguard.android.backend.Tunnel

/**
 * Служба переднего плана, которая держит уведомление, пока VPN включён, —
 * чтобы система не закрывала приложение.
 */
class VpnKeepAliveService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        runCatching {
            val channel = NotificationChannel(CHANNEL, "VPN подключён", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Показывается, пока VPN включён, — чтобы система не закрывала приложение"
                setShowBadge(false)
            }
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
            val open = PendingIntent.getActivity(
                this, 0,
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val notification: Notification = NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_power)
                .setContentTitle("HVZE: VPN подключён")
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()
            // From API 34 startForeground takes an explicit service type, and this passes the
            // system-exempted one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        }.onFailure {
            Log.w(TAG, "Не удалось включить службу переднего плана", it)
            // Without the foreground notification the service has no job, so it ends instead of
            // lingering.
            stopSelf()
        }
        // If the process is killed, the system does not recreate the service; it comes back only
        // through onTunnelState.
        return START_NOT_STICKY
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "VpnKeepAlive"
        private const val CHANNEL = "vpn_connected"
        private const val NOTIFICATION_ID = 4108

        fun onTunnelState(context: Context, state: Tunnel.State) {
            val intent = Intent(context, VpnKeepAliveService::class.java)
            if (state == Tunnel.State.UP) {
                runCatching {
                    // The platform can refuse or throw here, for example from the background; the
                    // failure is only logged so the tunnel state change goes on.
                    ContextCompat.startForegroundService(context, intent)
                }.onFailure {
                    Log.w(TAG, "Запуск службы переднего плана не разрешён", it)
                }
            } else {
                // Stopping a service that is not running has no effect.
                runCatching { context.stopService(intent) }
            }
        }
    }
}
