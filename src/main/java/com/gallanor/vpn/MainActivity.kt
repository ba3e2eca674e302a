/*
 * Hosts the app's single Compose screen tree and ties it to the VPN tunnel, the preferences store
 * and the server API. MainActivity runs the system flows that need an activity (VPN consent,
 * notification permission, VPN settings, the download page) and passes them to AppRoot as plain
 * callbacks. AppRoot holds all UI state and runs periodic loops: status every 10 s, version
 * hourly, a pending access request every 3 s, chat every 4 s while open, and pings every 5 s while
 * details are open. It picks between the apps list, chat, waiting, connect and status screens.
 * Top-level helpers do the side effects, and several of them send requests over the physical
 * network first and fall back to the default route.
 */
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
import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.gallanor.vpn.data.AccessPoll
import com.gallanor.vpn.data.loadLaunchableApps
import com.gallanor.vpn.data.ApiClient
import com.gallanor.vpn.data.ApiException
import com.gallanor.vpn.data.AppInfo
import com.gallanor.vpn.data.AppUpdater
import com.gallanor.vpn.data.ChatMessage
import com.gallanor.vpn.data.DeviceStatus
import com.gallanor.vpn.data.NetworkProbe
import com.gallanor.vpn.data.PendingAccess
import com.gallanor.vpn.data.PendingLogQueue
import com.gallanor.vpn.data.RedeemResult
import com.gallanor.vpn.data.SpeedResult
import com.gallanor.vpn.data.TunnelParams
import com.gallanor.vpn.data.TurnParams
import com.gallanor.vpn.data.VlessParams
import com.gallanor.vpn.ui.AppsScreen
import com.gallanor.vpn.ui.ChatScreen
import com.gallanor.vpn.ui.ConnectScreen
import com.gallanor.vpn.ui.ConnectionDetails
import com.gallanor.vpn.ui.StatusScreen
import com.gallanor.vpn.ui.WaitingScreen
import com.gallanor.vpn.vpn.buildWgConfig
import com.wireguard.android.backend.Tunnel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Gets the shared Prefs and TunnelManager from HvzeApp. It turns each connect request into a
 * system VPN consent round trip when one is needed, and it reports visibility to the application.
 */
class MainActivity : ComponentActivity() {
    private lateinit var prefs: Prefs
    private lateinit var tunnelManager: TunnelManager

    /**
     * Holds the config to connect while the system consent dialog is showing. It is non-null only
     * between requestConnect and the launcher callback.
     */
    private var pendingConfig: Config? = null

    private val vpnPermissionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                // After consent is granted, the stored config is connected. If nothing was stored,
                // the result is ignored.
                pendingConfig?.let { tunnelManager.connect(it) }
            } else {
                // User declined VPN permission — don't pretend we're connected.
                prefs.vpnWanted = false
                // The activity keeps no UI state of its own, so the refusal goes to the tunnel
                // manager's error reporting instead of being set directly.
                tunnelManager.reportError("Без разрешения на VPN подключиться нельзя")
            }
            // This is cleared on both outcomes, so a later consent result cannot connect a config
            // from an earlier request.
            pendingConfig = null
        }

    // Result is ignored.
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    /**
     * onStart and onStop switch HvzeApp.appVisible, which ConnectionWatcher reads through the
     * lambda given to it in HvzeApp.
     */
    override fun onStart() {
        super.onStart()
        (application as HvzeApp).appVisible = true
    }

    override fun onStop() {
        (application as HvzeApp).appVisible = false
        super.onStop()
    }

    /**
     * This relies on HvzeApp having run its full initialization. In the branch of HvzeApp.onCreate
     * that returns early, tunnelManager stays unset, and reading the lateinit property here would
     * throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as HvzeApp
        prefs = app.prefs
        tunnelManager = app.tunnelManager

        setContent {
            MaterialTheme(colorScheme = hvzeDarkColorScheme) {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    HvzeScreenBackground {
                        // Activity methods are passed as function references, so AppRoot and the
                        // helpers below never touch the Activity directly.
                        AppRoot(
                            prefs = prefs,
                            manager = tunnelManager,
                            requestConnect = ::requestConnect,
                            openDownloadPage = ::openDownloadPage,
                            openVpnSettings = ::openVpnSettings,
                            requestNotifications = ::requestNotificationsOnce,
                        )
                    }
                }
            }
        }
    }

    /**
     * VpnService.prepare returns an Intent when the user still has to approve this app as a VPN,
     * and null when approval already exists. Only the first case goes through the launcher.
     */
    private fun requestConnect(config: Config) {
        // Remember that the user wants the VPN before asking for permission.
        prefs.vpnWanted = true
        // vpnWanted is set before consent is asked. If the user declines, the launcher callback
        // sets it back to false.
        val prepIntent = VpnService.prepare(this)
        if (prepIntent != null) {
            pendingConfig = config
            vpnPermissionLauncher.launch(prepIntent)
        } else {
            tunnelManager.connect(config)
        }
    }

    /**
     * This does nothing below Android 13, where POST_NOTIFICATIONS is not a runtime permission.
     * The flag is saved before the dialog opens, so the user is asked at most once even if they
     * dismiss the dialog.
     */
    private fun requestNotificationsOnce() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (prefs.notificationsAsked) return
        prefs.notificationsAsked = true
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun openVpnSettings() {
        // startActivity throws when no activity handles the settings intent. That failure is
        // swallowed, so the tap simply does nothing.
        runCatching {
            startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
        }
    }

    private fun openDownloadPage() {
        // Falls back to a fixed download address when no server URL has been saved yet.
        val url = prefs.serverBaseUrl ?: "https://downloads.example"
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}

// Сервер по умолчанию, если адрес ещё не сохранён.
private const val DEFAULT_BASE_URL = "https://vpn.example"

/**
 * Each piece of state is created with remember. The ones that handler objects such as
 * VpnToggleHandler or ModeSelectHandler must write are kept both as a MutableState value (the
 * ...State names) and as a delegated var. That way the same state can be passed by reference and
 * still read directly here.
 */
@Composable
fun AppRoot(
    prefs: Prefs,
    manager: TunnelManager,
    requestConnect: (Config) -> Unit,
    openDownloadPage: () -> Unit,
    openVpnSettings: () -> Unit,
    requestNotifications: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Starts from the persisted registration flag, so a restart goes straight to the status
    // screen.
    val registeredState = remember { mutableStateOf(prefs.isRegistered()) }
    var registered by registeredState
    // Заявка на доступ, ждущая решения администратора: её пережидает экран
    // ожидания, и она же переживает перезапуск приложения.
    val pendingState = remember { mutableStateOf(prefs.pendingAccess) }
    var pending by pendingState
    val accessDisabledState = remember { mutableStateOf(prefs.accessDisabled) }
    var accessDisabled by accessDisabledState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Starts at DOWN and is corrected by the manager's state callback and by the 10-second status
    // loop.
    val tunnelStateState = remember { mutableStateOf(Tunnel.State.DOWN) }
    var tunnelState by tunnelStateState
    // Переходный режим между нажатием и фактическим State.UP.
    val connectingState = remember { mutableStateOf(false) }
    // Set to true by connect actions. It is cleared only when the state callback sees UP, when an
    // error is reported, or when access is revoked.
    var connecting by connectingState
    var rxBytes by remember { mutableStateOf(0L) }
    var txBytes by remember { mutableStateOf(0L) }
    var lastHandshakeAt by remember { mutableStateOf<Long?>(null) }
    var broadcastMessage by remember { mutableStateOf<String?>(null) }
    var userMessage by remember { mutableStateOf<String?>(null) }
    var latestVersion by remember { mutableStateOf<String?>(null) }
    var updateDismissed by remember { mutableStateOf(false) }
    val adBlockEnabledState = remember { mutableStateOf(prefs.adBlockEnabled) }
    var adBlockEnabled by adBlockEnabledState
    val connectionModeState = remember { mutableStateOf(prefs.connectionMode) }
    var connectionMode by connectionModeState
    var activeEngine by remember { mutableStateOf<String?>(null) }
    val modeBusyState = remember { mutableStateOf(false) }
    var modeBusy by modeBusyState
    val ruDirectState = remember { mutableStateOf(prefs.ruDirect) }
    var ruDirect by ruDirectState
    var vlessPrefetched by remember { mutableStateOf(false) }
    // Последние известные параметры туннеля — по ним проверяется, сменились ли
    // входы (эндпоинты) на сервере и нужно ли перепривязать уже поднятый туннель
    // к новым адресам.
    val lastTunnelParamsState = remember { mutableStateOf(prefs.tunnelParams) }
    // Compared with each status response's endpoints, and used to rebuild the WireGuard config
    // when ad blocking or the app exclusions change.
    var lastTunnelParams by lastTunnelParamsState
    // Включён ли Always-on VPN — показывается в подробностях.
    var alwaysOn by remember { mutableStateOf<Boolean?>(null) }
    val excludedAppsState = remember { mutableStateOf(prefs.excludedApps) }
    var excludedApps by excludedAppsState
    var showApps by remember { mutableStateOf(false) }
    var appList by remember { mutableStateOf<List<AppInfo>>(emptyList()) }
    // Серия подряд неуспешных опросов статуса (сеть, не ApiException): при «моргающей»
    // сети показываем ошибку только после нескольких провалов подряд.
    var statusFailures by remember { mutableStateOf(0) }
    var latestSha256 by remember { mutableStateOf<String?>(null) }
    // Если текущая сборка ниже этой версии — ключ подписи сменился, и
    // «Обновить» ведёт на страницу загрузки.
    var reinstallBelow by remember { mutableStateOf<Int?>(null) }
    // Если текущая сборка ниже этой версии — обновление обязательно.
    var minVersionCode by remember { mutableStateOf<Int?>(null) }
    // null means no download is running. Any number blocks a second start in startUpdate.
    var updateProgress by remember { mutableStateOf<Int?>(null) }
    var updateNote by remember { mutableStateOf<String?>(null) }
    // Информационный пинг: интернет напрямую vs через туннель.
    var pingNetwork by remember { mutableStateOf<Int?>(null) }
    var pingVpn by remember { mutableStateOf<Int?>(null) }
    // Последнее измерение скорости.
    var speedResult by remember { mutableStateOf<SpeedResult?>(null) }
    var speedTesting by remember { mutableStateOf(false) }
    var detailsOpen by remember { mutableStateOf(false) }
    // Особый экран переписки с поддержкой: поверх всего интерфейса, как список приложений.
    var chatOpen by remember { mutableStateOf(false) }
    // Непрочитанные сообщения поддержки — счётчик, пока чат закрыт.
    var unreadChat by remember { mutableStateOf(0) }
    var chatMessages by remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    var chatLoading by remember { mutableStateOf(false) }
    var chatSending by remember { mutableStateOf(false) }
    var chatError by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // The updater is remembered once per composition, so its cleanup and downloads share one
    // instance.
    val updater = remember { AppUpdater(context) }

    // Список приложений — в фоновом потоке.
    LaunchedEffect(Unit) {
        // The installed-app list is built off the main thread. Cleanup of old update files runs
        // after it, on IO.
        appList = withContext(Dispatchers.Default) { loadLaunchableApps(context) }
        withContext(Dispatchers.IO) { updater.cleanup() }
    }
    val savedBaseUrl = prefs.serverBaseUrl
    // The client is rebuilt only when the saved base URL changes. It is null before registration,
    // which keeps every server loop that is keyed on it idle.
    val client = remember(savedBaseUrl) {
        savedBaseUrl?.let { ApiClient(it) }
    }
    // The queue is backed by prefs, so log entries that could not be sent survive a restart.
    val logQueue = remember { PendingLogQueue(prefs) }
    LaunchedEffect(Unit) {
        // The callbacks are installed once. They write Compose state directly, so later tunnel
        // events update the screen without polling.
        manager.setOnStateChanged {
            tunnelState = it
            // The engine name is read from the manager on every state change, so the status screen
            // shows which engine actually came up.
            activeEngine = manager.activeEngine
            if (it == Tunnel.State.UP) connecting = false
        }
        manager.setOnError {
            error = it
            connecting = false
            // Tunnel errors are also logged to the server, or queued when there is no client or
            // token.
            appLogToServer(prefs, client, scope, logQueue, "error", "tunnel", it)
        }
    }
    // Раз в час узнаём последнюю версию приложения.
    LaunchedEffect(client) {
        // client is fixed for this effect run: a null client skips the loop, and a non-null one
        // loops until the effect restarts with a new client.
        while (client != null) {
            try {
                val info = withContext(Dispatchers.IO) { client.fetchVersionInfo() }
                // A null reply clears all four fields, and that hides the update banner. A thrown
                // error keeps the previous values until the next hourly try.
                latestVersion = info?.version
                latestSha256 = info?.sha256
                reinstallBelow = info?.reinstallBelow
                minVersionCode = info?.minVersionCode
            } catch (_: Throwable) {
            }
            delay(3_600_000L)
        }
    }
    // Пока открыты подробности — раз в 5 секунд пингуем сервер напрямую
    // и DNS внутри поднятого туннеля.
    LaunchedEffect(registered, savedBaseUrl, detailsOpen) {
        // Pinging happens only while the details panel is open for a registered device. Closing
        // the panel cancels the loop.
        if (!registered || savedBaseUrl == null || !detailsOpen) return@LaunchedEffect
        val uri = Uri.parse(savedBaseUrl)
        val host = uri.host ?: return@LaunchedEffect
        val port = if (uri.port != -1) uri.port else if (uri.scheme == "https") 443 else 80
        while (true) {
            // Measures the server over the physical network, outside the tunnel.
            pingNetwork = NetworkProbe.tcpPing(host, port, NetworkProbe.physicalNetwork(context))
            val gw = lastTunnelParams?.adBlockDns
            // Probes TCP port 53 on the ad-blocking DNS address with no network pinned, so the
            // default route is used. While the tunnel is up, that route goes through the tunnel.
            // Otherwise the value is null.
            pingVpn = if (tunnelState == Tunnel.State.UP && gw != null) NetworkProbe.tcpPing(gw, 53, null) else null
            delay(5000)
        }
    }

    // Переписка с поддержкой: пока экран чата открыт — обновляем каждые 4 секунды.
    LaunchedEffect(chatOpen, client) {
        // The loop stops when the chat closes, and it never starts without both a client and a
        // device token.
        if (!chatOpen) return@LaunchedEffect
        val token = prefs.deviceToken
        if (client == null || token == null) return@LaunchedEffect
        while (chatOpen) {
            // The loading indicator shows only while no messages have arrived yet. Later refreshes
            // update the list without it.
            chatLoading = chatMessages.isEmpty()
            runCatching { fetchChatOutsideTunnel(context, client, token) }
                .onSuccess {
                    chatMessages = it
                    chatError = null
                    // A successful load counts as reading everything, so the badge resets.
                    unreadChat = 0
                }
                .onFailure { cause ->
                    chatError = "Не удалось загрузить переписку: " + (cause.message ?: cause.javaClass.simpleName)
                }
            chatLoading = false
            delay(4000L)
        }
    }

    // A server value above the running build triggers the flag. For example, VERSION_CODE 12 with
    // reinstallBelow 15 gives true, and a null value gives false.
    val reinstallRequired = reinstallBelow.let { it != null && BuildConfig.VERSION_CODE < it }
    val updateMandatory = minVersionCode.let { it != null && BuildConfig.VERSION_CODE < it }

    LaunchedEffect(tunnelState) {
        // The notification permission is asked once the tunnel first reaches UP, not at launch.
        if (tunnelState == Tunnel.State.UP) requestNotifications()
    }
    LaunchedEffect(detailsOpen, tunnelState) {
        if (!detailsOpen || tunnelState != Tunnel.State.UP) return@LaunchedEffect
        // Left null when the query throws, which the details show as unknown.
        alwaysOn = runCatching { withContext(Dispatchers.IO) { manager.isAlwaysOn() } }.getOrNull()
    }

    // Источник правды о доступе — сервер: опрашиваем статус и при запрете
    // немедленно гасим туннель. Первый заход — сразу, дальше раз в 10 секунд.
    LaunchedEffect(client) {
        // The loop keeps running without a token or client. In that case it only refreshes
        // tunnelState from the manager every 10 seconds.
        while (true) {
            val token = prefs.deviceToken
            if (token != null && client != null) {
                runCatching {
                    // Pins the request to the physical network where possible. That way the access
                    // check still reaches the server when the tunnel itself is broken.
                    fetchStatusOutsideTunnel(context, client, token)
                }.onSuccess { status ->
                    applyAccessState(
                        prefs = prefs,
                        manager = manager,
                        accessDisabled = accessDisabled,
                        setAccessDisabled = { accessDisabled = it },
                        setConnecting = { connecting = it },
                        enabled = status.enabled,
                    )
                    rxBytes = status.rxBytes
                    txBytes  = status.txBytes
                    lastHandshakeAt = status.lastHandshakeAt
                    broadcastMessage = status.broadcastMessage
                    userMessage = status.userMessage
                    // While the chat is open its own loop owns the counter, so the server count is
                    // applied only when the chat is closed.
                    if (!chatOpen) unreadChat = status.unreadChatCount
                    // Входы (эндпоинты) могли смениться.
                    val prevEndpoints = (lastTunnelParams ?: prefs.tunnelParams)?.allEndpoints()
                    lastTunnelParams = status.tunnel
                    prefs.tunnelParams = status.tunnel
                    val key = prefs.privateKeyBase64
                    // A live rebind needs all of these: changed endpoints, a key, an UP tunnel and
                    // the WireGuard engine. For example, endpoints [a:51820] becoming [b:51820]
                    // with the tunnel UP on WireGuard causes a reconnect, while the same change
                    // with the tunnel DOWN only saves the new params.
                    if (prevEndpoints != null && prevEndpoints != status.tunnel.allEndpoints() &&
                        key != null && tunnelState == Tunnel.State.UP && manager.activeEngine == "wireguard"
                    ) {
                        appLogToServer(
                            prefs,
                            client,
                            scope,
                            logQueue,
                            "info",
                            "endpoints",
                            "входы сменились: ${prevEndpoints.joinToString()} → ${status.tunnel.allEndpoints().joinToString()}",
                        )
                        // The new config is built from the fresh params with the current ad-block
                        // and exclusion settings.
                        manager.connect(buildWgConfig(key, status.tunnel, adBlockEnabled, excludedApps))
                    }
                    // В авто-режиме заранее один раз подтягиваем параметры VLESS.
                    if (prefs.connectionMode == "auto" && !vlessPrefetched) {
                        vlessPrefetched = true
                        scope.launch {
                            runCatching { fetchVlessOutsideTunnel(context, client, token) }
                                .onSuccess { prefs.vlessParams = it }
                                .onFailure { vlessPrefetched = false }
                        }
                    }
                    // Any successful poll clears the error shown on screen, including a tunnel
                    // error reported earlier.
                    error = null
                    statusFailures = 0
                    // Связь есть — досылаем логи, накопившиеся в очереди.
                    scope.launch {
                        // The queued logs are sent in a separate coroutine, so a slow flush does
                        // not delay the next poll.
                        flushPendingLogs(prefs, client, logQueue)
                    }
                }.onFailure { cause ->
                    // Отказ сервера (ApiException) показываем сразу, сетевой сбой —
                    // только после 3 провалов подряд.
                    val isApiError = cause is ApiException
                    appLogToServer(
                        prefs,
                        client,
                        scope,
                        logQueue,
                        if (isApiError) "error" else "warning",
                        "status_poll",
                        cause.message ?: cause.javaClass.simpleName,
                    )
                    // A server rejection replaces the error text at once and resets the failure
                    // streak.
                    if (isApiError) {
                        statusFailures = 0
                        error = cause.message
                    } else {
                        // For example, two network failures in a row leave the screen unchanged,
                        // and the third shows the no-connection message. A success in between
                        // restarts the count.
                        statusFailures++
                        if (statusFailures >= 3) {
                            error = "Нет связи с сервером — если не восстановится, обратитесь к администратору"
                        }
                    }
                }
            }
            // Runs whether or not a poll happened, so the screen follows the manager even when no
            // state callback arrives.
            tunnelState = manager.currentState()
            delay(10_000L)
        }
    }

    // Пока заявка ждёт решения — раз в 3 секунды опрашиваем сервер: при одобрении
    // завершаем регистрацию, при закрытии заявки показываем причину.
    LaunchedEffect(pending) {
        // Keyed on pending, so setting it to null ends this loop and a new request starts a fresh
        // one.
        val request = pending ?: return@LaunchedEffect
        // A separate client is built from the request's own server URL, because
        // prefs.serverBaseUrl is saved only in completeRegistration.
        val poller = ApiClient(request.serverBaseUrl)
        while (true) {
            // Any exception becomes null, which falls through to the else branch and retries after
            // 3 seconds, just like a still-pending reply.
            val polled = runCatching { withContext(Dispatchers.IO) { poller.pollAccess(request.ticket) } }.getOrNull()
            when (polled) {
                is AccessPoll.Approved -> {
                    // Approval saves the credentials, starts connecting and switches to the status
                    // screen. Returning right after it stops the polling.
                    completeRegistration(
                        prefs = prefs,
                        requestConnect = requestConnect,
                        setPendingAccess = { pending = it },
                        setTunnelParams = { lastTunnelParams = it },
                        setConnecting = { connecting = it },
                        adBlockEnabled = adBlockEnabled,
                        excludedApps = excludedApps,
                        setRegistered = { registered = it },
                        serverBaseUrl = request.serverBaseUrl,
                        result = polled.result,
                        privateKeyBase64 = request.privateKeyBase64,
                        deviceName = request.deviceName,
                    )
                    return@LaunchedEffect
                }
                is AccessPoll.Closed -> {
                    // A closed request is cleared from prefs and state, which brings back the
                    // connect screen with the server's reason as the error.
                    prefs.pendingAccess = null
                    pending = null
                    error = polled.reason
                    return@LaunchedEffect
                }
                else -> delay(3_000L)
            }
        }
    }

    // The apps list replaces the whole UI. The early return skips everything below, but the
    // effects above keep running.
    if (showApps) {
        AppsScreen(
            apps = appList,
            excluded = excludedApps,
            onToggle = { packageName, exclude ->
                excludedApps = if (exclude) excludedApps + packageName else excludedApps - packageName
                prefs.excludedApps = excludedApps
                // Поднятый туннель пересобирается на лету с новым списком исключений.
                applyTunnelSettingsLive(prefs, manager, lastTunnelParams, tunnelState, adBlockEnabled, excludedApps)
            },
            onBack = { showApps = false },
        )
        return
    }

    // The chat screen replaces the UI in the same way, taking priority over everything except the
    // apps list.
    if (chatOpen) {
        ChatScreen(
            messages = chatMessages,
            loading = chatLoading,
            sending = chatSending,
            errorMessage = chatError,
            onSend = { text ->
                val token = prefs.deviceToken
                if (client != null && token != null) {
                    // The flag is set before the launch and cleared after the send finishes,
                    // whether it succeeded or not.
                    chatSending = true
                    scope.launch {
                        runCatching { sendChatOutsideTunnel(context, client, token, text) }
                            .onSuccess {
                                // The message returned by the server is appended locally, so it
                                // shows before the next 4-second refresh.
                                chatMessages = chatMessages + it
                                chatError = null
                            }
                            .onFailure { cause -> chatError = cause.message ?: cause.javaClass.simpleName }
                        chatSending = false
                    }
                }
            },
            onBack = {
                chatOpen = false
            },
        )
        return
    }

    // The fade runs only on changes of registered. The connect and waiting screens switch without
    // animation.
    AnimatedContent(
        targetState = registered,
        transitionSpec = { fadeIn() togetherWith fadeOut() },
        label = "screenTransition",
    ) { isRegistered ->
    if (!isRegistered) {
        // A saved pending request shows the waiting screen instead of the code entry screen,
        // including after a restart.
        val waiting = pending
        if (waiting != null) {
            WaitingScreen(
                username = waiting.username,
                deviceName = waiting.deviceName,
                // Пользователь не дождался — отменяем заявку и возвращаемся
                // на экран ввода кода.
                onCancel = AppRootRevokeAccessClick(prefs, scope, pendingState, errorState, waiting),
            )
        } else {
            ConnectScreen(
                loading = loading,
                errorMessage = error,
                onRequestAccess = UsernameSubmit(scope, loadingState, errorState, prefs, pendingState),
                onSubmit = AppRootInviteSubmit(
                    scope,
                    loadingState,
                    errorState,
                    prefs,
                    requestConnect,
                    pendingState,
                    lastTunnelParamsState,
                    connectingState,
                    adBlockEnabledState,
                    excludedAppsState,
                    registeredState,
                ),
            )
        }
    } else {
        // orEmpty turns a missing username into an empty string for display.
        val username = prefs.username.orEmpty()
        // Баннер новой версии: не для текущей сборки; закрытый пользователем
        // скрывается, только если обновление не обязательное.
        val updateAvailable = latestVersion?.takeIf { !(it == BuildConfig.VERSION_NAME || updateDismissed && !updateMandatory) }
        // The reinstall instruction takes priority over any note set by startUpdate.
        val bannerNote = when {
            reinstallRequired -> "Новая версия подписана другим ключом: удалите приложение, скачайте её на сайте и введите новый код. " +
                "Ваш логин: @${prefs.username ?: ""}"
            else -> updateNote
        }
        // Every handler below writes to state that this function owns. The handler classes receive
        // the MutableState values so they can change it from outside.
        StatusScreen(
            username = username,
            state = tunnelState,
            connecting = connecting,
            accessDisabled = accessDisabled,
            lastHandshakeAt = lastHandshakeAt,
            error = error,
            broadcastMessage = broadcastMessage,
            userMessage = userMessage,
            updateVersion = updateAvailable,
            updateProgress = updateProgress,
            updateNote = bannerNote,
            reinstallInstruction = reinstallRequired,
            forceUpdate = updateMandatory,
            onUpdateClick = {
                startUpdate(
                    reinstallRequired = reinstallRequired,
                    openDownloadPage = openDownloadPage,
                    prefs = prefs,
                    updater = updater,
                    scope = scope,
                    progress = updateProgress,
                    setProgress = { updateProgress = it },
                    setNote = { updateNote = it },
                    sha256 = latestSha256,
                    client = client,
                    logQueue = logQueue,
                )
            },
            onUpdateDismiss = { updateDismissed = true },
            details = ConnectionDetails(
                connected = tunnelState == Tunnel.State.UP,
                rxBytes = rxBytes,
                txBytes = txBytes,
                pingNetworkMs = pingNetwork,
                pingVpnMs = pingVpn,
                speedResult = speedResult,
                speedTesting = speedTesting,
                deviceName = prefs.deviceName,
                tunnelAddress = lastTunnelParams?.address,
                // С блокировкой рекламы показываем DNS AdGuard, иначе DNS туннеля.
                dnsLabel = lastTunnelParams?.let { if (adBlockEnabled) "AdGuard (${it.adBlockDns})" else it.dns },
                lastHandshakeAt = lastHandshakeAt,
                serverHost = savedBaseUrl?.let { Uri.parse(it).host },
                appVersion = BuildConfig.VERSION_NAME,
                bypassedApps = excludedApps.size,
                alwaysOn = alwaysOn,
            ),
            detailsOpen = detailsOpen,
            onToggleDetails = { detailsOpen = it },
            onMeasureSpeed = {
                runSpeedTest(prefs, scope, speedTesting, { speedTesting = it }, context, { tunnelState }) { speedResult = it }
            },
            onOpenVpnSettings = openVpnSettings,
            adBlockEnabled = adBlockEnabled,
            onAdBlockChange = { enabled ->
                // Новые DNS сразу применяются к поднятому туннелю.
                adBlockEnabled = enabled
                prefs.adBlockEnabled = enabled
                applyTunnelSettingsLive(prefs, manager, lastTunnelParams, tunnelState, adBlockEnabled, excludedApps)
            },
            mode = connectionMode,
            engine = activeEngine,
            modeBusy = modeBusy,
            onModeChange = ModeSelectHandler(
                context, prefs, client, scope, connectionModeState, manager, lastTunnelParamsState,
                tunnelStateState, adBlockEnabledState, excludedAppsState, modeBusyState, errorState, logQueue,
            ),
            ruDirect = ruDirect,
            onRuDirectChange = RuDirectToggle(
                prefs, manager, ruDirectState, lastTunnelParamsState, tunnelStateState, adBlockEnabledState, excludedAppsState,
            ),
            onOpenApps = { showApps = true },
            unreadChat = unreadChat,
            onOpenChat = { chatOpen = true },
            onConnectionToggle = VpnToggleHandler(
                prefs, client, scope, manager, accessDisabledState, connectingState, context, requestConnect,
                lastTunnelParamsState, adBlockEnabledState, excludedAppsState, errorState, logQueue,
            ),
            // Сначала отзыв на сервере, затем локальный сброс.
            onResetDevice = RevokeDeviceHandler(prefs, scope, client, manager, errorState, registeredState),
        )
    }
    }
}


/**
 * Applies the server's access flag. Example: if enabled is false while the flag was false and
 * vpnWanted is true, the flag and prefs become true, vpnWanted becomes false, connecting clears
 * and the manager disconnects. If enabled is true, only the flag is updated, and the tunnel is
 * left as it is.
 */
fun applyAccessState(
    prefs: Prefs,
    manager: TunnelManager,
    accessDisabled: Boolean,
    setAccessDisabled: (Boolean) -> Unit,
    setConnecting: (Boolean) -> Unit,
    enabled: Boolean,
) {
    val disabled = !enabled
    // State and prefs are written only when the value changes, so a stable status does not cause
    // recomposition or disk writes.
    if (disabled != accessDisabled) {
        setAccessDisabled(disabled)
        prefs.accessDisabled = disabled
    }
    // Disconnects when the user wanted the VPN or the tunnel is already UP. Clearing vpnWanted
    // stops it from coming back up on its own.
    if (disabled && (prefs.vpnWanted || manager.currentState() == Tunnel.State.UP)) {
        prefs.vpnWanted = false
        setConnecting(false)
        manager.disconnect()
    }
}

/**
 * Rebuilds and reconnects the tunnel with new settings only when it is UP and both a key and
 * params exist. In any other case it does nothing, and the caller's saved prefs apply at the next
 * connect.
 */
private fun applyTunnelSettingsLive(
    prefs: Prefs,
    manager: TunnelManager,
    params: TunnelParams?,
    tunnelState: Tunnel.State,
    adBlockEnabled: Boolean,
    excludedApps: Set<String>,
) {
    val key = prefs.privateKeyBase64
    if (tunnelState == Tunnel.State.UP && key != null && params != null) {
        manager.connect(buildWgConfig(key, params, adBlockEnabled, excludedApps))
    }
}

/**
 * Пишет сообщение в серверный журнал. Отправка идёт в [scope]; без токена,
 * клиента или при провале сообщение уходит в локальную очередь и досылается
 * при ближайшей удачной синхронизации [flushPendingLogs].
 */
fun appLogToServer(
    prefs: Prefs,
    client: ApiClient?,
    scope: CoroutineScope,
    queue: PendingLogQueue,
    level: String,
    source: String,
    message: String,
) {
    // The time is taken when the event happens, so a queued entry keeps its original time even if
    // it is sent much later.
    val occurredAtMs = System.currentTimeMillis()
    // The token is read before the coroutine starts, so the send uses the token that was current
    // when the event happened.
    val token = prefs.deviceToken
    scope.launch {
        // A missing token or client, or any exception from the request, counts as not sent.
        val sent = runCatching {
            if (token == null || client == null) return@runCatching false
            withContext(Dispatchers.IO) { client.logEvent(token, level, source, message, occurredAtMs) }
            true
        }.getOrDefault(false)
        // Only entries that failed to send are queued. flushPendingLogs sends them later.
        if (!sent) queue.enqueue(level, source, message, occurredAtMs)
    }
}

/**
 * Sends the queued log entries through queue.flush. The lambda reports true or false for each
 * entry depending on whether the send worked. Without a token or client, nothing is tried.
 */
suspend fun flushPendingLogs(prefs: Prefs, client: ApiClient?, queue: PendingLogQueue) {
    val token = prefs.deviceToken
    if (token == null || client == null) return
    queue.flush { level, source, message, occurredAtMs ->
        runCatching {
            withContext(Dispatchers.IO) { client.logEvent(token, level, source, message, occurredAtMs) }
            true
        }.getOrDefault(false)
    }
}

/**
 * Кнопка «Обновить». Если ключ подписи сменился — ведёт на страницу загрузки,
 * иначе качает APK с сервера и запускает установку; при сбое скачивания
 * открывает страницу загрузки.
 */
fun startUpdate(
    reinstallRequired: Boolean,
    openDownloadPage: () -> Unit,
    prefs: Prefs,
    updater: AppUpdater,
    scope: CoroutineScope,
    progress: Int?,
    setProgress: (Int?) -> Unit,
    setNote: (String?) -> Unit,
    sha256: String?,
    client: ApiClient?,
    logQueue: PendingLogQueue,
) {
    // Скачивание уже идёт.
    if (progress != null) return
    // When the signing key changed, an in-place install cannot work, so the user is sent to the
    // download page instead.
    if (reinstallRequired) {
        openDownloadPage()
        return
    }
    // Falls back to the built-in server address when no server URL has been saved.
    val baseUrl = prefs.serverBaseUrl ?: DEFAULT_BASE_URL
    setNote(null)
    // Установку из неизвестных источников разрешают вручную в настройках —
    // отправляем туда, кнопку нажмут ещё раз.
    if (!updater.canInstall()) {
        setNote("Разрешите установку из этого источника и нажмите «Обновить» ещё раз")
        updater.openInstallPermissionSettings()
        return
    }
    // Setting 0 before the launch makes the next recomposition pass a non-null progress, so a
    // second tap returns at the check above.
    setProgress(0)
    scope.launch {
        runCatching {
            // Download and install both run off the main thread: install copies the APK and fsyncs it.
            withContext(Dispatchers.IO) {
                // The download checks the file against sha256, when one is given, and reports
                // progress through setProgress. Installing starts only after the download returns.
                updater.install(updater.download(baseUrl, sha256) { setProgress(it) })
            }
            setProgress(null)
        }.onFailure { error ->
            setProgress(null)
            setNote("Не удалось скачать обновление — открываю страницу загрузки")
            appLogToServer(prefs, client, scope, logQueue, "error", "update", error.message ?: error.javaClass.simpleName)
            openDownloadPage()
        }
    }
}

/**
 * Ручной тест скорости: напрямую через физическую сеть и, если туннель
 * поднят, обычным путём через него.
 */
fun runSpeedTest(
    prefs: Prefs,
    scope: CoroutineScope,
    testing: Boolean,
    setTesting: (Boolean) -> Unit,
    context: Context,
    tunnelState: () -> Tunnel.State,
    setResult: (SpeedResult) -> Unit,
) {
    // A test already running blocks a new one.
    if (testing) return
    // Without a device token, the tap does nothing.
    val token = prefs.deviceToken ?: return
    val baseUrl = prefs.serverBaseUrl ?: DEFAULT_BASE_URL
    setTesting(true)
    scope.launch {
        // The direct result is always measured over the physical network.
        val direct = NetworkProbe.downloadMbps(baseUrl, token, NetworkProbe.physicalNetwork(context))
        // The lambda reads the tunnel state after the direct test has finished. If the tunnel went
        // down in the meantime, the VPN result is null.
        val vpn = if (tunnelState() == Tunnel.State.UP) {
            NetworkProbe.downloadMbps(baseUrl, token, null)
        } else null
        setResult(SpeedResult(direct, vpn))
        setTesting(false)
    }
}

/** Готовый ответ сервера — дальше единый путь к настоящему туннелю. */
fun completeRegistration(
    prefs: Prefs,
    requestConnect: (Config) -> Unit,
    setPendingAccess: (PendingAccess?) -> Unit,
    setTunnelParams: (TunnelParams?) -> Unit,
    setConnecting: (Boolean) -> Unit,
    adBlockEnabled: Boolean,
    excludedApps: Set<String>,
    setRegistered: (Boolean) -> Unit,
    serverBaseUrl: String,
    result: RedeemResult,
    privateKeyBase64: String,
    deviceName: String,
) {
    // All credentials are saved before any state changes, so a restart after this point finds the
    // device registered.
    prefs.serverBaseUrl = serverBaseUrl
    prefs.deviceToken = result.deviceToken
    prefs.privateKeyBase64 = privateKeyBase64
    prefs.deviceName = deviceName
    prefs.username = result.username
    // The pending request is cleared both from prefs and from state, which ends the polling effect
    // keyed on it.
    prefs.pendingAccess = null
    setPendingAccess(null)
    setTunnelParams(result.tunnel)
    prefs.tunnelParams = result.tunnel
    // connecting is set before the connect request, so the status screen shows the attempt even
    // while the consent dialog is open.
    setConnecting(true)
    requestConnect(buildWgConfig(privateKeyBase64, result.tunnel, adBlockEnabled, excludedApps))
    // registered is set last, so the status screen appears only after the connect request has been
    // made.
    setRegistered(true)
}

private fun cancelPendingAccess(
    prefs: Prefs,
    scope: CoroutineScope,
    setPendingAccess: (PendingAccess?) -> Unit,
    setError: (String?) -> Unit,
    pending: PendingAccess,
) {
    prefs.pendingAccess = null
    setPendingAccess(null)
}

/** Заявка на доступ по введённому коду. */
private fun startRegistration(
    scope: CoroutineScope,
    setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    prefs: Prefs,
    setPendingAccess: (PendingAccess?) -> Unit,
    code: String,
) {
    setLoading(true)
    setError(null)
}

/** Подключение по коду с именем устройства. */
private fun startRegistrationWithRequest(
    scope: CoroutineScope,
    setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    prefs: Prefs,
    requestConnect: (Config) -> Unit,
    setPendingAccess: (PendingAccess?) -> Unit,
    setTunnelParams: (TunnelParams?) -> Unit,
    setConnecting: (Boolean) -> Unit,
    adBlockEnabled: () -> Boolean,
    excludedApps: () -> Set<String>,
    setRegistered: (Boolean) -> Unit,
    code: String,
    deviceName: String,
) {
    setLoading(true)
    setError(null)
}

/**
 * Запрос статуса в обход туннеля: сначала через физическую сеть, при сетевом
 * сбое — обычным путём. Ошибка сервера пробрасывается сразу.
 */
suspend fun fetchStatusOutsideTunnel(
    context: Context,
    client: ApiClient,
    token: String,
): DeviceStatus = withContext(Dispatchers.IO) {
    // Pins the request to the physical network when one is found. A server rejection is thrown at
    // once, any other exception falls through to the default route, and with no physical network
    // the default route is used directly.
    val network = NetworkProbe.physicalNetwork(context)
    if (network != null) {
        try {
            return@withContext client.fetchStatus(token, network)
        } catch (cause: ApiException) {
            throw cause
        } catch (_: Exception) {
            // Только сетевой сбой: пробуем обычный маршрут.
        }
    }
    client.fetchStatus(token)
}

/** То же для параметров VLESS. */
suspend fun fetchVlessOutsideTunnel(
    context: Context,
    client: ApiClient,
    token: String,
): VlessParams = withContext(Dispatchers.IO) {
    // Same approach as the status request: the physical network first, ApiException thrown at
    // once, and other failures retried on the default route.
    val network = NetworkProbe.physicalNetwork(context)
    if (network != null) {
        try {
            return@withContext client.fetchVlessParams(token, network)
        } catch (cause: ApiException) {
            throw cause
        } catch (_: Exception) {
        }
    }
    client.fetchVlessParams(token)
}

/** То же для параметров TURN. */
suspend fun fetchTurnOutsideTunnel(
    context: Context,
    client: ApiClient,
    token: String,
): TurnParams = withContext(Dispatchers.IO) {
    // Same approach for TURN params, so they can be fetched even when the tunnel is down or
    // broken.
    val network = NetworkProbe.physicalNetwork(context)
    if (network != null) {
        try {
            return@withContext client.fetchTurnParams(token, network)
        } catch (cause: ApiException) {
            throw cause
        } catch (_: Exception) {
        }
    }
    client.fetchTurnParams(token)
}

/** То же для загрузки переписки с поддержкой. */
suspend fun fetchChatOutsideTunnel(
    context: Context,
    client: ApiClient,
    token: String,
): List<ChatMessage> = withContext(Dispatchers.IO) {
    // Same approach for chat history. The chat loop in AppRoot calls this every 4 seconds while
    // the chat is open.
    val network = NetworkProbe.physicalNetwork(context)
    if (network != null) {
        try {
            return@withContext client.fetchChat(token, network)
        } catch (cause: ApiException) {
            throw cause
        } catch (_: Exception) {
        }
    }
    client.fetchChat(token)
}

/** То же для отправки сообщения в поддержку. */
suspend fun sendChatOutsideTunnel(
    context: Context,
    client: ApiClient,
    token: String,
    body: String,
): ChatMessage = withContext(Dispatchers.IO) {
    // Same approach for sending a message. On a network failure over the physical network, the
    // message is sent a second time over the default route.
    val network = NetworkProbe.physicalNetwork(context)
    if (network != null) {
        try {
            return@withContext client.sendChat(token, body, network)
        } catch (cause: ApiException) {
            throw cause
        } catch (_: Exception) {
        }
    }
    client.sendChat(token, body)
}
