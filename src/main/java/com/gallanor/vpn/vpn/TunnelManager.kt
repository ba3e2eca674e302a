/*
 * Chooses one of three engines for the VPN (WireGuard through a TURN relay, VLESS through
 * XrayController, or plain WireGuard) and brings it up on a background coroutine scope. State
 * changes from the WireGuard backend and from Xray reach the same fan-out: the primary listener
 * first, then the extra observers. connect and disconnect cancel the pending connect job and the
 * failover loop before acting, so only the latest call's work can change the tunnel. For plain
 * WireGuard, a polling loop reads handshake and traffic statistics every three seconds, rotates
 * through the peer's endpoints, and in "auto" mode can move to VLESS for an hour.
 */
package com.gallanor.vpn.vpn

import android.content.Context
import android.util.Log
import com.gallanor.vpn.data.NetworkProbe
import com.gallanor.vpn.data.PendingLogQueue
import com.gallanor.vpn.data.Prefs
import com.gallanor.vpn.data.VlessParams
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.InetEndpoint
import com.wireguard.config.Peer
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * One GoBackend and one SimpleTunnel live as long as the manager, and every setState call in this
 * class targets that same tunnel object.
 */
class TunnelManager(context: Context, private val prefs: Prefs) {

    /**
     * The application context is kept because coroutines and XrayController outlive any single
     * caller's context.
     */
    private val appContext = context.applicationContext
    private val backend = GoBackend(appContext)

    /** Primary state listener, notified before the extra observers. */
    private var onStateChanged: (Tunnel.State) -> Unit = {}

    fun setOnStateChanged(listener: (Tunnel.State) -> Unit) { onStateChanged = listener }

    /** Additional state observers, notified after onStateChanged. */
    private val stateObservers = CopyOnWriteArrayList<(Tunnel.State) -> Unit>()

    /**
     * The SupervisorJob keeps one failing coroutine from cancelling the scope, so later connects
     * can still launch; Dispatchers.Default keeps backend calls off the caller's thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Backend state reaches VpnKeepAliveService before the listeners; Xray state set in init skips
     * the service.
     */
    private val tunnel = SimpleTunnel { state ->
        VpnKeepAliveService.onTunnelState(appContext, state)
        onStateChanged(state)
        stateObservers.forEach { it(state) }
    }

    fun addStateObserver(observer: (Tunnel.State) -> Unit) { stateObservers += observer }
    fun removeStateObserver(observer: (Tunnel.State) -> Unit) { stateObservers -= observer }

    /** Always-on is taken from the WireGuard backend and is never reported while Xray runs. */
    fun isAlwaysOn(): Boolean = !XrayController.running && backend.isAlwaysOn

    /** Forwards a message to the error listener. */
    fun reportError(message: String) = onError(message)

    /**
     * While Xray runs the state is reported as UP whatever the backend says; a backend exception
     * is reported as DOWN.
     */
    fun currentState(): Tunnel.State =
        if (XrayController.running) Tunnel.State.UP
        else runCatching { backend.getState(tunnel) }.getOrDefault(Tunnel.State.DOWN)

    /**
     * Unlike currentState, exceptions from the backend reach the caller here.
     */
    fun statistics(): Statistics = backend.getStatistics(tunnel)

    /** Human-readable errors for failures the user should see. */
    private var onError: (String) -> Unit = {}

    fun setOnError(listener: (String) -> Unit) { onError = listener }

    private val eventLog = PendingLogQueue(prefs)
    /**
     * Records automatic engine and endpoint switches with level "info" and source "auto"; the time
     * is taken before launching so it marks the event, and enqueue failures are dropped.
     */
    private val onEvent: (String) -> Unit = { message ->
        val timestamp = System.currentTimeMillis()
        scope.launch { runCatching { eventLog.enqueue("info", "auto", message, timestamp) } }
    }

    /** Engine currently in use: "wireguard", "turn" or "vless". */
    @Volatile var activeEngine: String = "wireguard"
        private set

    /**
     * The endpoint-monitoring loop from startFailover; startFailover cancels any earlier one, so
     * at most one runs.
     */
    private var failoverJob: Job? = null
    /** The attempt that brings the tunnel up: a new connect or a disconnect cancels it. */
    private var connectJob: Job? = null
    /**
     * Volatile because the failover coroutine writes it on a Default thread while connectWireGuard
     * reads it on the caller's thread; it lives in memory only, so a new manager starts from the
     * primary endpoint.
     */
    @Volatile private var lastGoodEndpoint: String? = null

    /**
     * Xray callbacks are wired once, so Xray state and errors reach the same listeners as
     * WireGuard's.
     */
    init {
        XrayController.register(appContext)
        XrayController.listener = { state ->
            onStateChanged(state)
            stateObservers.forEach { it(state) }
        }
        XrayController.errorListener = { onError(it) }
    }

    /** Brings the tunnel up on the selected engine. */
    fun connect(config: Config) {
        // An earlier failover loop must not switch endpoints under the new connection, nor an
        // earlier attempt bring its config up.
        failoverJob?.cancel()
        connectJob?.cancel()
        // Mode and TURN parameters are read once per connect; later preference changes apply only
        // on the next connect.
        val mode = prefs.connectionMode
        val turnParams = prefs.turnParams
        // Mode "turn" without TURN parameters falls through to the code below and ends as plain
        // WireGuard without automatic fallback, because it is neither "vless" nor "auto".
        if (mode == "turn" && turnParams != null) {
            activeEngine = "turn"
            XrayController.stop(appContext) // ensure clean engine switch
            connectJob = scope.launch {
                val ok = TurnClient.start(appContext, turnParams) { err -> onError(err) }
                // Cancelled meanwhile (disconnect or another connect): nothing to bring up or report.
                ensureActive()
                if (!ok) {
                    // The fixed Russian text is used only when TurnClient left no lastError.
                    val reason = TurnClient.lastError ?: "неизвестная ошибка"
                    onError("Не удалось подключиться через VK: $reason")
                    // Let state listeners leave the connecting state.
                    tunnel.onStateChange(Tunnel.State.DOWN)
                    return@launch
                }

                // Wrap the WireGuard config for the TURN transport.
                val localConfig = TurnClient.wrapConfig(config, appContext.packageName)
                // If the retry also fails, the result holds the retry's exception, not the first
                // one.
                val result = runCatching {
                    backend.setState(tunnel, Tunnel.State.UP, localConfig)
                }.recoverCatching {
                    // One retry after a short pause.
                    delay(800L)
                    backend.setState(tunnel, Tunnel.State.UP, localConfig)
                }
                ensureActive()
                result.onFailure { error ->
                    Log.e(TAG, "Не удалось поднять туннель через VK", error)
                    // The relay is stopped when the tunnel could not come up over it.
                    TurnClient.stop()
                    onError(error.message ?: error.javaClass.simpleName)
                }
            }
            // Returning here skips the TurnClient.stop below, which would tear down the relay just
            // started.
            return
        }
        TurnClient.stop() // ensure no leftover TURN state

        val vless = prefs.vlessParams
        // In "auto", VLESS is used while autoVlessUntil lies ahead: the failover loop sets it to
        // one hour ahead, so a reconnect within that hour goes straight to VLESS.
        if (vless != null &&
            (mode == "vless" ||
             (mode == "auto" && System.currentTimeMillis() < prefs.autoVlessUntil))
        ) {
            startVless(config, vless)
        } else {
            // Only "auto" lets the failover loop fall back to VLESS.
            connectWireGuard(config, mode == "auto")
        }
    }

    private fun startVless(wgConfig: Config, vless: VlessParams) {
        activeEngine = "vless"
        // WireGuard is brought down in the background without waiting and without reporting
        // errors, while Xray starts at once.
        scope.launch { runCatching { backend.setState(tunnel, Tunnel.State.DOWN, null) } }
        // Excluded apps and DNS servers come from the WireGuard interface; addresses without a
        // host address are dropped.
        val excludedApps = wgConfig.`interface`.excludedApplications.toSet()
        val dnsServers = wgConfig.`interface`.dnsServers.mapNotNull(InetAddress::getHostAddress)
        XrayController.start(
            appContext,
            XrayStartRequest(vless, excludedApps, dnsServers, prefs.ruDirect),
        )
    }

    private fun connectWireGuard(wgConfig: Config, allowAutomaticFallback: Boolean) {
        activeEngine = "wireguard"
        XrayController.stop(appContext) // ensure a clean WireGuard socket
        val endpoints = endpointsFor(wgConfig)
        // indexOf returns -1 when no endpoint is remembered or it is not in the list, and that
        // becomes 0; with [primary, f1] and f1 remembered, the first attempt uses f1.
        val startIndex = endpoints.indexOf(lastGoodEndpoint).coerceAtLeast(0)
        val initialConfig =
            if (endpoints.size > 1) wgConfig.withEndpoint(endpoints[startIndex]) else wgConfig
        connectJob = scope.launch {
            val result = runCatching {
                backend.setState(tunnel, Tunnel.State.UP, initialConfig)
            }.recoverCatching { first ->
                Log.w(TAG, "Первая попытка поднять туннель не удалась, пробую ещё раз", first)
                kotlinx.coroutines.delay(800)
                backend.setState(tunnel, Tunnel.State.UP, initialConfig)
            }
            // Cancelled meanwhile, e.g. during the retry's pause: no error, no failover.
            ensureActive()
            result.onFailure { error ->
                Log.e(TAG, "Не удалось поднять туннель", error)
                onError(error.message ?: error.javaClass.simpleName)
            }
            if (result.isFailure) return@launch
            // Monitoring watches the single peer's endpoints, so it needs at least one, and runs only
            // when there is another endpoint to switch to or "auto" may fall back to VLESS.
            if (endpoints.size > 1 || (allowAutomaticFallback && endpoints.isNotEmpty())) {
                startFailover(wgConfig, endpoints, startIndex, allowAutomaticFallback)
            }
        }
    }

    /** Primary endpoint of the single peer followed by the configured fallbacks, without duplicates. */
    private fun endpointsFor(config: Config): List<String> {
        // Zero or several peers, or a peer without an endpoint, give an empty list, so
        // connectWireGuard starts no failover.
        val peer = config.peers.singleOrNull() ?: return emptyList()
        val primary = peer.endpoint.orElse(null)?.let { "${it.host}:${it.port}" } ?: return emptyList()
        val params = prefs.tunnelParams
        // A non-empty fallbackEndpoints list wins; the single fallbackEndpoint is used only when
        // the list is null or empty.
        val fallbacks = params?.fallbackEndpoints?.takeIf { it.isNotEmpty() }
            ?: listOfNotNull(params?.fallbackEndpoint)
        // distinct keeps the primary first and drops a fallback equal to it.
        return (listOf(primary) + fallbacks).distinct()
    }

    /**
     * Rebuild the config with a replaced peer endpoint. Interface and peer settings are copied
     * unchanged.
     */
    private fun Config.withEndpoint(endpoint: String): Config {
        // The endpoint is set on every peer, but callers pass only single-peer configs.
        val builder = Config.Builder().setInterface(`interface`)
        for (p in peers) {
            builder.addPeer(
                Peer.Builder()
                    .setPublicKey(p.publicKey)
                    .addAllowedIps(p.allowedIps)
                    .setEndpoint(InetEndpoint.parse(endpoint))
                    .apply { p.persistentKeepalive.ifPresent { setPersistentKeepalive(it) } }
                    .apply { p.preSharedKey.ifPresent { setPreSharedKey(it) } }
                    .build(),
            )
        }
        return builder.build()
    }

    private fun startFailover(
        wgConfig: Config,
        endpoints: List<String>,
        startIndex: Int,
        fallbackToVless: Boolean,
    ) {
        failoverJob?.cancel()
        // endpoints is non-empty only for a single-peer config, so single() finds exactly one peer
        // here.
        val peerKey = wgConfig.peers.single().publicKey
        failoverJob = scope.launch {
            // index is the endpoint now applied; attemptStartedAt is when it was applied;
            // lastChange is when received bytes last grew; lastRx of -1 means no baseline yet.
            var index = startIndex
            var attemptStartedAt = System.currentTimeMillis()
            var lastChange = attemptStartedAt
            var failures = 0
            var lastRx = -1L
            var lastTx = 0L
            var handshakeTimeoutMs = 10_000L
            var pausedUntil = 0L
            var previousTickAt = lastChange
            while (isActive) {
                delay(3_000)
                // The loop ends once another engine has taken over.
                if (XrayController.running || TurnClient.isRunning) return@launch
                val now = System.currentTimeMillis()

                // A gap much longer than the poll interval means the process was suspended:
                // hold off the checks for a while and restart the traffic tracking.
                if (now - previousTickAt > 12_000L) {
                    pausedUntil = now + 30_000L
                    lastChange = now
                    lastRx = -1L
                }
                if (now >= pausedUntil) {
                    val state = runCatching { backend.getState(tunnel) }.getOrNull()
                    if (state == Tunnel.State.UP) {
                        val stats = runCatching { backend.getStatistics(tunnel).peer(peerKey) }.getOrNull()
                        if (stats != null) {
                            val handshakeMs = stats.latestHandshakeEpochMillis()
                            val reason: String
                            val switchNeeded: Boolean
                            // A handshake older than the attempt means none has happened on this
                            // endpoint; the switch waits for handshakeTimeoutMs, 10 s at first.
                            if (handshakeMs < attemptStartedAt) {
                                reason = "нет рукопожатия"
                                switchNeeded = now - attemptStartedAt >= handshakeTimeoutMs
                            } else {
                                if (stats.rxBytes() != lastRx) {
                                    // Received traffic grew again on this endpoint: remember it as working.
                                    if (lastRx >= 0) {
                                        lastGoodEndpoint = endpoints[index]
                                        handshakeTimeoutMs = 10_000L
                                        failures = 0
                                    }
                                    lastRx = stats.rxBytes()
                                    lastTx = stats.txBytes()
                                    lastChange = now
                                }
                                // Dead means nothing received for 15 s while more than 600 bytes
                                // were sent since the last growth.
                                val deadEndpoint = now - lastChange >= 15_000L &&
                                    stats.txBytes() - lastTx > 600
                                reason = if (deadEndpoint) "данные уходят, ответа нет" else "рукопожатие устарело"
                                switchNeeded = deadEndpoint || now - handshakeMs > HEALTHY_HANDSHAKE_STALE_MS
                            }
                            if (switchNeeded) {
                                failures++
                                val vless = prefs.vlessParams
                                // failures resets only on fresh received traffic; with two
                                // endpoints, the third switch in a row without it falls back to
                                // VLESS, and only if a validated physical network is present.
                                if (fallbackToVless && failures > endpoints.size && vless != null &&
                                    NetworkProbe.hasValidatedPhysicalNetwork(appContext)
                                ) {
                                    prefs.autoVlessUntil = System.currentTimeMillis() + 3_600_000L
                                    Log.w(TAG, "WireGuard не прошёл ни одним путём (${endpoints.joinToString()}), «Авто» переходит на обход блокировок")
                                    onEvent("WireGuard не прошёл ни одним путём (${endpoints.joinToString()}; последний: $reason) — переход на обход блокировок")
                                    startVless(wgConfig, vless)
                                    return@launch
                                }
                                val previous = endpoints[index]
                                // Endpoints rotate in order and wrap: with three, index 2 goes
                                // back to 0.
                                index = (index + 1) % endpoints.size
                                Log.w(TAG, "WireGuard не отвечает, переключаюсь на ${endpoints[index]}")
                                onEvent("WireGuard: $previous — $reason, переключаюсь на ${endpoints[index]}")
                                runCatching {
                                    backend.setState(tunnel, Tunnel.State.UP, wgConfig.withEndpoint(endpoints[index]))
                                }.onFailure { error ->
                                    Log.w(TAG, "Не удалось переключить путь WireGuard", error)
                                }
                                lastChange = System.currentTimeMillis()
                                // The wait for a handshake doubles on each switch: 10, 20, 40, 80,
                                // then 120 s at most.
                                handshakeTimeoutMs = (handshakeTimeoutMs * 2).coerceAtMost(120_000L)
                                attemptStartedAt = lastChange
                                // Clearing the baseline keeps the new endpoint's first reading
                                // from counting as growth.
                                lastRx = -1L
                            }
                        }
                    }
                }
                // Updated on paused ticks too, so one long gap triggers only one pause.
                previousTickAt = now
            }
        }
    }

    /**
     * Both jobs are cancelled first so that a pending retry or a failover switch cannot bring the
     * tunnel back up; Xray stops at once, while the WireGuard teardown runs on the scope.
     */
    fun disconnect() {
        failoverJob?.cancel()
        connectJob?.cancel()
        XrayController.stop(appContext)
        scope.launch {
            // TURN is stopped even when the teardown failed.
            val stopResult = runCatching { backend.setState(tunnel, Tunnel.State.DOWN, null) }
            TurnClient.stop()
            stopResult.onFailure { error ->
                Log.e(TAG, "Не удалось опустить туннель", error)
                onError(error.message ?: error.javaClass.simpleName)
            }
        }
    }

    private companion object {
        const val TAG = "TunnelManager"
        // A handshake older than this marks the current endpoint as dead.
        const val HEALTHY_HANDSHAKE_STALE_MS = 4L * 60L * 1000L
    }
}
