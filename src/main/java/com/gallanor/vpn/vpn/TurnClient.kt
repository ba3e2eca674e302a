package com.gallanor.vpn.vpn

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.gallanor.vpn.data.TurnParams
import com.gallanor.vpn.ui.CaptchaActivity
import com.wireguard.config.Config
import com.wireguard.config.InetEndpoint
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.collections.ArrayDeque
import kotlin.concurrent.thread
import kotlin.io.forEachLine

/**
 * Обёртка над нативным клиентом `libturnclient.so`: подключается через VK-звонок к серверу TURN/DTLS
 * и локально слушает UDP [LISTEN], куда направляется туннель WireGuard. Если VK просит капчу,
 * показываем её пользователю ([CaptchaActivity]) и ждём его решения.
 */
object TurnClient {

    private const val TAG = "TurnClient"
    const val LISTEN = "127.0.0.1:9000"
    private const val MTU = 1280
    /** Сколько ждём «Established DTLS», если капчи нет. */
    private const val READY_TIMEOUT_S = 60L
    /** Общее время ожидания, если VK запросил капчу. */
    private const val CAPTCHA_TIMEOUT_S = 900L

    private var process: Process? = null
    private var startedFor: TurnParams? = null
    @Volatile private var established = false
    /** true, когда мы сами остановили клиент — чтобы не считать его упавшим. */
    @Volatile private var stopping = false
    /** VK запросил капчу — тогда ждём подключения дольше. */
    @Volatile private var captchaShown = false
    /** What start() waits on, holding the lock: the client's output or stop() releases it. */
    @Volatile private var waiting: CountDownLatch? = null
    /** Кольцевой буфер последних строк вывода клиента. */
    private val tail = ArrayDeque<String>()
    @Volatile var lastError: String? = null
        private set
    private val main = Handler(Looper.getMainLooper())

    fun logTail(): String = synchronized(tail) { tail.joinToString("\n") }

    val isRunning: Boolean get() = process?.isAlive == true && established

    /**
     * Поднять TURN-туннель (или переиспользовать уже работающий). Блокирует до «Established DTLS»,
     * ошибки VK fatal, завершения клиента, [stop] или тайм-аута. Показывает экран капчи, если VK её просит.
     * [onProblem] получает готовый для UI текст: при запросе капчи и при обрыве после успешного старта.
     */
    @Synchronized
    fun start(context: Context, params: TurnParams, onProblem: (String) -> Unit): Boolean {
        // Reuse only a live process started with equal params that has already reached DTLS.
        // Anything else is torn down first, because every run binds the same fixed LISTEN address.
        if (process?.isAlive == true && startedFor == params && established) return true
        stopLocked()

        val bin = File(context.applicationInfo.nativeLibraryDir, "libturnclient.so")
        if (!bin.exists()) {
            lastError = "в этой сборке нет клиента TURN"
            return false
        }
        // Рабочая папка и HOME для клиента.
        val workDir = File(context.filesDir, "turn").apply { mkdirs() }
        val pb = ProcessBuilder(
            bin.path, "-listen", LISTEN, "-peer", params.peer,
            "-vk-link", params.vkLink, "-n", params.streams.toString(),
            "-udp", "-manual-captcha",
        ).directory(workDir).redirectErrorStream(true)
        // HOME points at the private work folder, the same one set as the process's working
        // directory.
        pb.environment()["HOME"] = workDir.path

        val p = runCatching { pb.start() }.getOrElse { e ->
            lastError = "не удалось запустить клиент TURN: ${e.message}"
            return false
        }
        process = p
        startedFor = params
        // Reset the flags before the reader thread starts, because that thread is what sets them.
        established = false
        stopping = false
        captchaShown = false
        lastError = null

        val ready = CountDownLatch(1).also { waiting = it }
        val appCtx = context.applicationContext
        thread(name = "turn-client-log") {
            runCatching {
                p.inputStream.bufferedReader().forEachLine { line ->
                    synchronized(tail) {
                        // Each line is cut to 220 chars and only the last 60 are kept, so
                        // logTail() stays small.
                        tail.addLast(line.take(220))
                        while (tail.size > 60) tail.removeFirst()
                    }
                    when {
                        line.contains("Established DTLS connection") -> {
                            established = true; ready.countDown()
                        }
                        line.contains("Triggering manual captcha") -> {
                            captchaShown = true
                            onProblem("VK просит подтвердить, что вы не робот — нажмите «Я не робот» на открывшемся экране")
                            // The reader thread is not the main thread, so the activity is
                            // launched through the main Handler.
                            main.post { openCaptcha(appCtx) }
                        }
                        line.contains("[FATAL]") -> {
                            // The FATAL text, up to 160 chars, becomes lastError. Releasing the
                            // latch with established still false makes start() fail at once
                            // instead of waiting out the timeout.
                            lastError = line.substringAfter("[FATAL]").trim().take(160)
                            ready.countDown()
                        }
                    }
                }
            }
            // поток логов кончился → процесс завершился
            ready.countDown()
            // A drop is reported only for a tunnel that had been established and that stopLocked()
            // did not end, since stopLocked() sets stopping before destroying.
            if (!stopping && established) {
                Log.w(TAG, "Клиент TURN завершился сам")
                established = false
                onProblem("Соединение через VK оборвалось")
            }
        }

        // Если клиент повиснет молча (сеть/DNS) — не ждём бесконечно.
        ready.await(READY_TIMEOUT_S, TimeUnit.SECONDS)
        // With a captcha, the total wait is 60 + (900 − 60) = 900 s. The extra wait applies only
        // while the process is still alive.
        if (!established && captchaShown && p.isAlive) {
            ready.await(CAPTCHA_TIMEOUT_S - READY_TIMEOUT_S, TimeUnit.SECONDS)
        }
        if (!established) {
            // A FATAL message already stored takes precedence over these generic texts.
            if (lastError == null) {
                lastError = if (p.isAlive) "VK не ответил за минуту" else "клиент TURN завершился"
            }
            stopLocked()
            return false
        }
        return true
    }

    /** Releases a start() that still waits for the client first, so the lock comes free at once. */
    fun stop() {
        waiting?.countDown()
        synchronized(this) { stopLocked() }
    }

    private fun stopLocked() {
        // Set before destroy() so the reader thread sees a deliberate stop, not a crash.
        stopping = true
        process?.let { p ->
            runCatching { p.destroy() }
            runCatching {
                // Allow 2 s for a graceful exit, then kill.
                if (!p.waitFor(2, TimeUnit.SECONDS)) p.destroyForcibly()
            }
        }
        process = null
        established = false
    }

    private fun openCaptcha(context: Context) {
        runCatching {
            context.startActivity(
                Intent(context, CaptchaActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /**
     * Переписывает конфиг WireGuard под TURN-режим: Endpoint каждого пира заменяется локальным
     * слушателем [LISTEN], MTU уменьшается, а само приложение исключается из туннеля.
     */
    fun wrapConfig(config: Config, packageName: String): Config {
        val iface = config.`interface`
        // Excluding this app's own package keeps the client's traffic to the TURN server out of
        // the tunnel it carries. MTU is forced to 1280 whatever the original was.
        val ifaceBuilder = Interface.Builder()
            .setKeyPair(iface.keyPair)
            .addAddresses(iface.addresses)
            .addDnsServers(iface.dnsServers)
            .excludeApplications(iface.excludedApplications + packageName)
            .setMtu(MTU)
        val cfgBuilder = Config.Builder().setInterface(ifaceBuilder.build())
        for (peer in config.peers) {
            val pb = Peer.Builder()
                .setPublicKey(peer.publicKey)
                .addAllowedIps(peer.allowedIps)
                .setEndpoint(InetEndpoint.parse(LISTEN))
                .setPersistentKeepalive(peer.persistentKeepalive.orElse(25))
            peer.preSharedKey.ifPresent(pb::setPreSharedKey)
            cfgBuilder.addPeer(pb.build())
        }
        return cfgBuilder.build()
    }
}
