/*
 * Bridges the UI and XrayVpnService. start() sends the service an intent with connection
 * parameters, excluded apps, DNS servers and the direct-routing flag, and stop() sends it a stop
 * action. The service answers with ACTION_STATE broadcasts, which the receiver turns into listener
 * UP/DOWN calls and errorListener messages. Three volatile flags track the lifecycle: running
 * means up has been reported, starting means a start was sent with no answer yet, and wanted means
 * the user wants the bypass on. While running, a main-looper watchdog checks the heartbeat every 4
 * s.
 */
package com.gallanor.vpn.vpn

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import com.gallanor.vpn.HvzeApp
import com.gallanor.vpn.data.toJson
import com.wireguard.android.backend.Tunnel
import kotlin.concurrent.thread

/**
 * Мост между UI и [XrayVpnService]: старт/стоп, подписка на состояние режима обхода блокировок.
 */
object XrayController {

    /**
     * Called only when running actually flips, so repeated UP or BEAT broadcasts don't produce
     * repeated UP callbacks.
     */
    @Volatile var listener: ((Tunnel.State) -> Unit)? = null
    /** Сообщения о сбоях режима обхода. */
    @Volatile var errorListener: ((String) -> Unit)? = null
    @Volatile var running = false
        private set

    private const val TAG = "XrayController"

    const val ACTION_STATE = "com.gallanor.vpn.XRAY_STATE"
    const val ACTION_STOP = "com.gallanor.vpn.XRAY_STOP"

    const val EXTRA_KIND = "kind"
    const val EXTRA_MESSAGE = "message"
    const val EXTRA_PARAMS = "params"
    const val EXTRA_EXCLUDED = "excluded"
    const val EXTRA_DNS = "dns"
    const val EXTRA_RU_DIRECT = "ru_direct"

    const val KIND_UP = "up"
    const val KIND_DOWN = "down"
    const val KIND_ERROR = "error"
    const val KIND_BEAT = "beat"

    private val main = Handler(Looper.getMainLooper())
    /**
     * Set from elapsedRealtime, which is monotonic, so changing the wall clock cannot trigger or
     * hide a timeout.
     */
    @Volatile private var lastBeat = 0L
    /** True от вызова start() до UP/DOWN/остановки. */
    @Volatile private var starting = false
    /** Пользователь хочет работающий обход — защита от heartbeat'а, прилетающего после «Отключить». */
    @Volatile private var wanted = false
    /**
     * With 4 s checks, a silent core is noticed between 14 and 18 s after its last beat.
     */
    private const val HEARTBEAT_TIMEOUT_MS = 14_000L
    private const val CHECK_MS = 4_000L

    private var appContext: Context? = null
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing or unknown kind matches no branch and is ignored.
            when (intent.getStringExtra(EXTRA_KIND)) {
                KIND_UP -> {
                    // Refreshed before the running check so the watchdog's first pass sees a fresh
                    // timestamp.
                    lastBeat = SystemClock.elapsedRealtime()
                    starting = false
                    if (!running) {
                        running = true
                        listener?.invoke(Tunnel.State.UP)
                        // Removing before posting keeps at most one watchdog chain queued.
                        main.removeCallbacks(deadCheck)
                        main.postDelayed(deadCheck, CHECK_MS)
                    }
                }
                KIND_BEAT -> {
                    // Поднимаем UP по heartbeat только если обход нужен — не воскрешаем его после «Отключить».
                    lastBeat = SystemClock.elapsedRealtime()
                    // After stop() clears wanted, a late beat only updates lastBeat and leaves the
                    // state DOWN.
                    if (!running && wanted) {
                        running = true
                        starting = false
                        listener?.invoke(Tunnel.State.UP)
                        main.removeCallbacks(deadCheck)
                        main.postDelayed(deadCheck, CHECK_MS)
                    }
                }
                KIND_DOWN -> {
                    starting = false
                    markDown()
                }
                KIND_ERROR -> {
                    errorListener?.invoke(
                        intent.getStringExtra(EXTRA_MESSAGE) ?: "ошибка режима обхода"
                    )
                }
            }
        }
    }

    // Сторож: если heartbeat молчит дольше таймаута и процесс :xray мёртв — считаем обход упавшим.
    private val deadCheck = object : Runnable {
        override fun run() {
            if (!running) return
            // Example: last beat at 10 000 ms and a check at 24 100 ms gives 14 100 > 14 000, so
            // the timeout path runs.
            if (SystemClock.elapsedRealtime() - lastBeat > HEARTBEAT_TIMEOUT_MS) {
                // Процесс жив, а heartbeat молчит — продлеваем ожидание.
                if (xrayProcessAlive()) {
                    // Resetting lastBeat gives a live but silent process another full 14 s before
                    // it is checked again.
                    lastBeat = SystemClock.elapsedRealtime()
                    main.postDelayed(this, CHECK_MS)
                    return
                }
                Log.w(TAG, "Процесс ядра перестал отвечать")
                // markDown also removes this runnable, so the chain stops here and does not
                // reschedule.
                markDown()
                errorListener?.invoke("Режим «Обход блокировок» остановился — процесс ядра завершён системой")
                reportAbnormal()
            } else {
                main.postDelayed(this, CHECK_MS)
            }
        }
    }

    private fun xrayProcessAlive(): Boolean {
        // Before register() has run there is no context, so the process counts as dead.
        val ctx = appContext ?: return false
        // An exception or a null process list both yield false.
        return runCatching {
            ctx.getSystemService(ActivityManager::class.java)
                ?.runningAppProcesses
                ?.any { it.processName == "${ctx.packageName}:xray" }
        }.getOrElse { false } ?: false
    }

    /**
     * Safe to call repeatedly: the listener hears DOWN only on the transition from running.
     */
    private fun markDown() {
        main.removeCallbacks(deadCheck)
        if (running) {
            running = false
            listener?.invoke(Tunnel.State.DOWN)
        }
    }

    // Отчёт о сбое — в отдельном потоке после паузы 2 с.
    private fun reportAbnormal() {
        // Skipped unless the application object is HvzeApp, because the report needs its prefs.
        val app = appContext as? HvzeApp ?: return
        thread(name = "xray-abnormal", isDaemon = false, block = {
            Thread.sleep(2_000)
            XrayDiagnostics.reportAbnormal(app, app.prefs)
        })
    }

    /** Идемпотентно. */
    fun register(context: Context) {
        // A second call returns early and keeps the first stored context.
        if (registered) return
        appContext = context.applicationContext
        ContextCompat.registerReceiver(
            context.applicationContext,
            receiver,
            IntentFilter(ACTION_STATE),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        registered = true
    }

    fun start(context: Context, request: XrayStartRequest) {
        register(context)
        starting = true
        wanted = true
        // The collections are copied because putStringArrayListExtra accepts only ArrayList.
        val intent = Intent(context, XrayVpnService::class.java)
            .putExtra(EXTRA_PARAMS, request.params.toJson())
            .putStringArrayListExtra(EXTRA_EXCLUDED, ArrayList(request.excludedApps))
            .putStringArrayListExtra(EXTRA_DNS, ArrayList(request.dnsServers))
            .putExtra(EXTRA_RU_DIRECT, request.ruDirect)
        // startService can throw, for example under background start limits; the error goes to
        // errorListener instead of propagating.
        runCatching { context.startService(intent) }.onFailure { e ->
            // Сервис не запустился — снимаем starting и сообщаем об ошибке.
            starting = false
            Log.e(TAG, "Не удалось запустить сервис обхода", e)
            errorListener?.invoke("Не удалось запустить режим обхода: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    fun stop(context: Context) {
        // Computed before wanted is cleared, so a start still pending counts as active.
        val active = running || starting || wanted
        wanted = false
        if (!active) return
        starting = false
        // startService, не stopService: сервис остановится по ACTION_STOP.
        runCatching {
            // running is not changed here; it drops when the service broadcasts DOWN or the
            // watchdog fires.
            context.startService(Intent(context, XrayVpnService::class.java).setAction(ACTION_STOP))
        }
    }
}
