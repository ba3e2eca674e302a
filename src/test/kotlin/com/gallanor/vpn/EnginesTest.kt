/*
 * Tests the connection engines: WireGuard through GoBackend, VLESS through XrayVpnService,
 * XrayController and LibXray, and TURN through TurnClient wrapping WireGuard, together with auto
 * mode, the always-on restore, the keep-alive notification and the Xray log summary. Two shadows
 * make the host usable: ShadowTunBuilder hands out a temp-file TUN only when VPN consent is
 * granted and records the builder's config, and ShadowHostNetwork resolves names with the JVM
 * resolver. Most tests call register(), which redeems an invite over ApiClient and writes Prefs,
 * then open MainActivity, press the power button and follow started services, screen texts and
 * GoBackend's running config. setUp resets XrayController's static flags, which live for the whole
 * JVM, and tearDown disconnects and stops TurnClient before idling the looper.
 */
package com.gallanor.vpn

import android.Manifest
import android.app.*
import android.content.Intent
import android.content.pm.*
import android.net.*
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.compose.ui.semantics.*
import backend.*
import com.android.internal.net.VpnConfig
import com.gallanor.vpn.data.*
import com.gallanor.vpn.ui.CaptchaActivity
import com.gallanor.vpn.vpn.*
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel.State
import com.wireguard.config.Config
import com.wireguard.crypto.KeyPair
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import libXray.LibXray
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config as RoboConfig
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers

/** The TUN for the host: excluded apps must be installed; only a prepared app (consent) gets a TUN. */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    /**
     * Injected by Robolectric as the builder being shadowed; establish() reads its private config
     * from it.
     */
    @RealObject lateinit var real: VpnService.Builder

    /**
     * getApplicationInfo throws for an unknown package, so excluding an app that is not installed
     * fails here.
     */
    @Implementation
    fun verifyApp(name: String) { RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(name, 0) }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        // Without consent the method returns null, as establish does on a device; the VLESS test
        // withdraws consent to make a start fail this way.
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        // Kept so that tests can check the disallowed apps and DNS servers after the service has
        // started.
        last = ReflectionHelpers.getField(real, "mConfig")
        // A new temp file opened read-write is the TUN descriptor each time.
        return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
    }

    /**
     * Volatile so a write from whatever thread calls establish is seen by the test thread; it is
     * never cleared, so it holds the last config built.
     */
    companion object { @Volatile var last: VpnConfig? = null }
}

/** A host network: names resolve through the host's resolver (libcore's per-network lookup is Android's). */
@Implements(Network::class)
class ShadowHostNetwork : ShadowNetwork() {
    /**
     * Per-network lookups go straight to the JVM resolver, so a .invalid host fails with a
     * no-such-host error, which the TURN test expects to see.
     */
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}

@RunWith(HostRunner::class)
@RoboConfig(shadows = [ShadowTunBuilder::class, ShadowHostNetwork::class])
class EnginesTest {
    private val server = BackendServer()
    private val app get() = RuntimeEnvironment.getApplication() as HvzeApp

    @Before
    fun setUp() {
        server.start()
        GoBackend.reset()
        // LibXray is process-wide, so a core left running by an earlier test is stopped first.
        LibXray.stop()
        ShadowVpnService.setPrepareResult(null)
        ShadowChoreographer.setPaused(true) // frames as the clock moves: the connecting spinner never ends
        // XrayController lives for the JVM and registered with an earlier test's Application.
        val field = { name: String -> XrayController::class.java.getDeclaredField(name).apply { isAccessible = true } }
        // Private static flags cleared by reflection, so no start request or run from an earlier
        // test is still active.
        listOf("running", "wanted", "starting").forEach { field(it).setBoolean(null, false) }
        // When the stored context belongs to an earlier test's Application, the registered flag is
        // cleared so that register binds to this test's Application.
        if (field("appContext").get(null) !== app) field("registered").setBoolean(null, false).also { XrayController.register(app) }
    }

    @After
    fun tearDown() {
        // Robolectric drops the main looper's messages after a test: no frame may be left pending.
        app.tunnelManager.disconnect()
        // Stops a TURN client an earlier step may have left running, so it does not outlive the
        // test.
        TurnClient.stop()
        // The activity is closed before idle(1000), so its teardown work runs while the looper
        // still holds it.
        shown?.pause()?.stop()?.destroy()
        idle(1000)
        server.stop()
    }

    /**
     * Registers a device the way the app does: redeems invite e6 with a fresh key pair, then
     * writes into Prefs the fields a connect reads; mode sets connectionMode, and vless and turn
     * also fetch their parameters at once.
     */
    private fun register(mode: String): Prefs {
        server.addInvite("e6")
        val key = KeyPair()
        val client = ApiClient("https://api.example")
        // Only the public key is sent to the server; the private key is stored in Prefs below.
        val reply = client.redeem("e6", key.publicKey.toBase64(), "eve", "Pixel")
        return app.prefs.apply {
            serverBaseUrl = "https://api.example"
            deviceToken = reply.deviceToken
            privateKeyBase64 = key.privateKey.toBase64()
            username = reply.username
            tunnelParams = reply.tunnel
            connectionMode = mode
            // Stored as choosing the mode stores them (ModeSelectHandler): a connect's refresh may time out.
            if (mode == "vless") vlessParams = client.fetchVlessParams(reply.deviceToken)
            if (mode == "turn") turnParams = client.fetchTurnParams(reply.deviceToken)
        }
    }

    private var shown: ActivityController<MainActivity>? = null

    /**
     * Recorded in shown so tearDown can close it; each test calls it once.
     */
    private fun screen(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { shown = it }.get().also { idle(600) }

    private fun Activity.power() {
        // The power button is found by its content description rather than a text, and the last
        // matching node in tree order is taken.
        val button = nodes().last { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains("Подключение") }
        button.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * Takes intents off the shadow's started-service queue until one for S appears; other intents
     * taken along the way are dropped, so a later call cannot find them.
     */
    private inline fun <reified S> started(seconds: Int = 10): Intent {
        var intent: Intent? = null
        waitUntil(seconds, "start of ${S::class.java.simpleName}") {
            intent = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == S::class.java.name }
            intent != null
        }
        // Non-null, since waitUntil returns only after the condition has set it.
        return intent!!
    }

    /**
     * Robolectric runs no started service by itself, so XrayVpnService is built from the intent
     * the app sent and given start command 1.
     */
    private fun runXray(intent: Intent) = Robolectric.buildService(XrayVpnService::class.java, intent).create().startCommand(0, 1)

    /**
     * Null when no tunnel runs; single() throws if the running config has more than one peer.
     */
    private fun endpoint() = GoBackend.getRunningConfig()?.peers?.single()?.endpoint?.get()?.toString()

    @Test
    fun vlessModeRunsTheXrayServiceUntilStopped() {
        // The package is installed so that excluding it passes ShadowTunBuilder.verifyApp.
        val maps = ApplicationInfo().apply { packageName = "org.example.maps" }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = maps.packageName; applicationInfo = maps })
        register("vless").apply { ruDirect = true; excludedApps = setOf(maps.packageName) }
        val screen = screen()
        screen.power()
        val first = started<XrayVpnService>()
        // Consent is withdrawn after the app asked for the service but before it runs, so
        // establish() returns null and the start must fail with the shown error.
        ShadowVpnService.setPrepareResult(Intent()) // another VPN app took the consent meanwhile
        runXray(first)
        waitUntil { screen.hasText("Не удалось запустить режим «Обход блокировок»: система не дала создать VPN") }

        // With consent back, the second press must bring the mode up.
        ShadowVpnService.setPrepareResult(null)
        screen.power()
        val xray = runXray(started<XrayVpnService>())
        waitUntil { screen.hasText("ПОДКЛЮЧЕНО") && screen.hasText("через обход блокировок") }
        // The user's excluded app comes first, then the app's own package; the list is compared in
        // this order.
        assertEquals(listOf(maps.packageName, app.packageName), ShadowTunBuilder.last!!.disallowedApplications)
        // The TUN's only DNS server is the one the server reported.
        assertEquals(listOf(server.dns), ShadowTunBuilder.last!!.dnsServers)
        // With ruDirect set, the generated core config carries a geoip:ru rule.
        assertTrue(LibXray.runningConfig!!.contains("geoip:ru"))
        assertTrue(LibXray.runningConfig!!.contains("\"loglevel\":\"info\"")) // the stages XrayDiagnostics counts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)) // heartbeats hold it past the watchdog
        assertTrue(screen.hasText("ПОДКЛЮЧЕНО"))

        screen.power()
        // Stopping goes through the same service instance too: the stop intent reaches it as start
        // command 2.
        xray.withIntent(started<XrayVpnService>()).startCommand(0, 2)
        waitUntil { screen.hasText("ОТКЛЮЧЕНО") }
        assertFalse(LibXray.isRunning())
        // The last diagnostic crumb records a normal stop.
        assertTrue(File(app.filesDir, "diag-crumbs.txt").readLines().last().endsWith("остановлено штатно"))
    }

    @Test
    fun xrayControllerFollowsTheServiceAndItsWatchdog() {
        val states = mutableListOf<Any>()
        val errors = mutableListOf<String>()
        XrayController.listener = { states += it }
        XrayController.errorListener = { errors += it }
        // Each broadcast is followed by a short idle so the receiver has run before the next step.
        fun send(kind: String) = app.sendBroadcast(Intent(XrayController.ACTION_STATE).putExtra(XrayController.EXTRA_KIND, kind)).also { idle(40) }
        val start = XrayStartRequest(VlessParams("vpn.example", 443, "id", "vpn.example", "key", "01"), emptySet(), emptyList())
        // A heartbeat before any start() must not raise UP.
        send(XrayController.KIND_BEAT) // nobody asked for it
        XrayController.start(app, start)
        send(XrayController.KIND_UP)
        // A repeated UP is reported only once.
        send(XrayController.KIND_UP)
        assertEquals(listOf(State.UP), states)

        // A silent core is waited for while the :xray process lives, then marked down.
        val am = shadowOf(app.getSystemService(ActivityManager::class.java))
        // With the :xray process listed, 20 s of silence do not end the running state.
        am.setProcesses(listOf(ActivityManager.RunningAppProcessInfo("${app.packageName}:xray", 2, null)))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertTrue(XrayController.running)
        // Once the process is gone, the next check marks DOWN and reports the process-killed
        // error.
        am.setProcesses(emptyList())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertEquals(listOf(State.UP, State.DOWN), states)
        assertEquals(listOf("Режим «Обход блокировок» остановился — процесс ядра завершён системой"), errors)

        // A heartbeat raises UP while wanted; after stop() and DOWN a late one does not.
        XrayController.start(app, start)
        send(XrayController.KIND_BEAT)
        // After stop() and the DOWN broadcast the late heartbeat adds nothing, so the list ends
        // with DOWN.
        XrayController.stop(app)
        send(XrayController.KIND_DOWN)
        send(XrayController.KIND_BEAT)
        assertEquals(listOf(State.UP, State.DOWN, State.UP, State.DOWN), states)
    }

    @Test
    fun turnModeRunsTheClientAndWrapsWireGuard() {
        register("turn")
        val libDir = Files.createTempDirectory("lib").toFile()
        // The native library dir starts empty, so the first connect fails with the missing-client
        // error.
        app.applicationInfo.nativeLibraryDir = libDir.path
        val screen = screen()
        screen.power()
        waitUntil { screen.hasText("Не удалось подключиться через VK: в этой сборке нет клиента TURN") }

        // The client binary is placed where the app looks for it and made executable.
        File("stubs/turnclient/libturnclient.so").copyTo(File(libDir, "libturnclient.so")).setExecutable(true)
        // Changes the server's TURN settings and fetches them into Prefs, since a connect reads
        // turnParams from there.
        fun turn(peer: String, call: String) {
            server.turnParams = TurnConfig(peer, "https://vk.example/call/join/$call", 2)
            app.prefs.turnParams = ApiClient("https://api.example").fetchTurnParams(app.prefs.deviceToken!!)
        }
        // A peer host that cannot resolve: the client's lookup error is shown word for word after
        // the error prefix.
        turn("turn.invalid:3478", "c1")
        screen.power()
        waitUntil(20) { screen.hasText("Не удалось подключиться через VK: dial turn.invalid:3478: lookup turn.invalid: no such host") }

        turn("vpn.example:3478", "captcha-2")
        screen.power()
        // With this call the connect goes through CaptchaActivity before the tunnel comes up.
        waitUntil(20) { shadowOf(app).nextStartedActivity?.component?.className == CaptchaActivity::class.java.name }
        waitUntil(20) { screen.hasText("ПОДКЛЮЧЕНО") && screen.hasText("через белые списки") }
        // WireGuard's only peer points at TurnClient's local listener rather than at the server.
        assertEquals(TurnClient.LISTEN, endpoint())
    }

    @Test
    fun givingUpATurnCaptchaForWireGuardConnectsAtOnce() {
        register("turn")
        val libDir = Files.createTempDirectory("lib").toFile()
        app.applicationInfo.nativeLibraryDir = libDir.path
        // A client whose captcha nobody answers: it waits (TurnClient gives it up to 15 minutes).
        File(libDir, "libturnclient.so").apply { writeText("#!/bin/sh\necho 'Triggering manual captcha'\nexec sleep 30\n") }.setExecutable(true)
        val screen = screen()
        screen.power()
        // The captcha screen shows that the TURN client is waiting.
        waitUntil { shadowOf(app).nextStartedActivity?.component?.className == CaptchaActivity::class.java.name }
        // The mode is switched to direct WireGuard through the picker while the TURN client still
        // waits.
        screen.click("Способ подключения")
        screen.click("Быстрый, если сеть его пропускает")
        val tapped = System.nanoTime()
        screen.power()
        waitUntil { screen.hasText("ПОДКЛЮЧЕНО") }
        // 10 s in nanoseconds, while the client script sleeps 30 s, so passing shows the connect
        // did not wait for it.
        assertTrue(System.nanoTime() - tapped < 10_000_000_000L) // not held by the waiting TURN client
        // Gives any late report from the abandoned attempt time to reach the server before its
        // logs are read.
        idle(1000)
        // The attempt given up reports nothing: the one tunnel message logged is the captcha's.
        assertEquals(listOf("VK просит"), server.logs(source = "tunnel").map { it.message.take(9) })
        assertTrue(screen.hasText("ПОДКЛЮЧЕНО"))
        // The direct WireGuard endpoint, not the local TURN listener.
        assertEquals("vpn.example:51820", endpoint())
    }

    @Test
    fun autoModeWatchesOnlyAConfigWithOnePeerEndpoint() {
        // Exceptions on background threads are collected here instead of ending the run; the
        // previous handler is restored in finally.
        val crashes = CopyOnWriteArrayList<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            app.prefs.connectionMode = "auto"
            // Three fresh keys: a is the interface key, b and c serve as peer keys, since any
            // valid key parses.
            val (a, b, c) = List(3) { KeyPair().privateKey.toBase64() }
            fun wg(peers: String) = Config.parse("[Interface]\nPrivateKey = $a\nAddress = 10.8.0.2/32\n$peers".byteInputStream())
            // Two peers with endpoints first, so auto mode has a running config to watch.
            app.tunnelManager.connect(wg("[Peer]\nPublicKey = $b\nAllowedIPs = 0.0.0.0/1\nEndpoint = vpn.example:51820\n[Peer]\nPublicKey = $c\nAllowedIPs = 128.0.0.0/1\nEndpoint = vpn.example:51821"))
            waitUntil { GoBackend.getRunningConfig()?.peers?.size == 2 }
            // One peer and no endpoint: auto mode must leave this config unwatched.
            val lone = wg("[Peer]\nPublicKey = $b\nAllowedIPs = 0.0.0.0/0")
            app.tunnelManager.connect(lone)
            Thread.sleep(14_000) // past the 10 s handshake timeout of a watched endpoint
            assertEquals(emptyList<Throwable>(), crashes)
            // The same instance is still running and no thread crashed.
            assertSame(lone, GoBackend.getRunningConfig())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test
    fun turnWrapPointsEveryPeerAtTheLocalListener() {
        val (a, b, c) = List(3) { KeyPair().privateKey.toBase64() }
        fun wg(mtu: Int, excluded: String, endpoint1: String, keepalive1: String, endpoint2: String) = Config.parse(
            """
            [Interface]
            PrivateKey = $a
            Address = 10.8.0.2/32
            DNS = 10.8.0.1
            MTU = $mtu
            ExcludedApplications = $excluded
            [Peer]
            PublicKey = $b
            PresharedKey = $c
            AllowedIPs = 0.0.0.0/0
            Endpoint = $endpoint1
            $keepalive1
            [Peer]
            PublicKey = $c
            AllowedIPs = 10.9.0.0/24
            Endpoint = $endpoint2
            PersistentKeepalive = 10
            """.trimIndent().byteInputStream(),
        )
        val wrapped = TurnClient.wrapConfig(wg(1420, "org.example.maps", "vpn.example:51820", "", "relay.example:51820"), "com.gallanor.vpn")
        val expected = wg(1280, "org.example.maps, com.gallanor.vpn", "127.0.0.1:9000", "PersistentKeepalive = 25", "127.0.0.1:9000")
        // Compared as wg-quick text, so each field is checked through its written form.
        assertEquals(expected.toWgQuickString(), wrapped.toWgQuickString())
    }

    @Test
    fun deadWireGuardEndpointIsSwitchedRoundRobin() {
        // The primary endpoint cannot resolve; the one alternate is reachable.
        server.setEndpoints("dead.invalid:51820", listOf("vpn.example:51821"))
        register("wireguard")
        screen().power()
        waitUntil { endpoint() == "dead.invalid:51820" }
        // The switch follows 10 s without a handshake on the primary.
        waitUntil(20) { endpoint() == "vpn.example:51821" } // no handshake on the primary for 10 s
        Thread.sleep(24_000) // past the next timeout (20 s): the live endpoint keeps its handshake
        assertEquals("vpn.example:51821", endpoint())
    }

    @Test
    fun autoModeTakesVlessForAnHourOnceEveryEndpointFailed() {
        // One unreachable endpoint and no alternates, so every endpoint fails.
        server.setEndpoints("dead.invalid:51820")
        val prefs = register("auto")
        // The network reports INTERNET and VALIDATED before the connect.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED).forEach { shadowOf(caps).addCapability(it) }
        shadowOf(cm).setNetworkCapabilities(cm.allNetworks.first(), caps)
        val screen = screen()
        screen.power()
        waitUntil { GoBackend.getRunningConfig() != null }
        // The one endpoint fails twice (10 s, then 20 s without a handshake): VLESS.
        assertTrue(started<XrayVpnService>(45).hasExtra(XrayController.EXTRA_PARAMS))
        // About one hour, 3,600,000 ms, from when it was set; the lower bound allows up to 100 s
        // spent since then.
        assertTrue(prefs.autoVlessUntil - System.currentTimeMillis() in 3_500_000L..3_600_000L)
        // WireGuard is taken down once VLESS has started.
        waitUntil { GoBackend.getRunningConfig() == null }
        idle(600)
        screen.power() // within the hour «Авто» goes straight to VLESS
        assertTrue(started<XrayVpnService>().hasExtra(XrayController.EXTRA_PARAMS))
        // No WireGuard attempt this time: VLESS started directly.
        assertNull(GoBackend.getRunningConfig())
    }

    @Test
    fun alwaysOnAndReturningNetworkBringTheSavedTunnelBack() {
        register("wireguard")
        // The system's always-on start brings the saved tunnel up with no activity open.
        GoBackend.triggerAlwaysOn()
        waitUntil { GoBackend.getRunningConfig() != null }
        app.tunnelManager.disconnect()
        waitUntil { GoBackend.getRunningConfig() == null }

        val cm = app.getSystemService(ConnectivityManager::class.java)
        // single() also asserts that the app registered exactly one network callback.
        val watcher = shadowOf(cm).networkCallbacks.single()
        app.appVisible = true // on screen the user decides
        // A returning network while the app is visible leaves the tunnel down.
        watcher.onAvailable(cm.allNetworks.first())
        idle(300)
        assertNull(GoBackend.getRunningConfig())
        app.appVisible = false
        // Hidden, the same callback brings the saved tunnel back.
        watcher.onAvailable(cm.allNetworks.first())
        waitUntil { GoBackend.getRunningConfig() != null }
    }

    @Test
    fun upRunsTheKeepAliveNotificationAndAsksForNotificationsOnce() {
        register("wireguard")
        val screen = screen()
        screen.power()
        // The keep-alive service is run from the intent the app started, so its foreground
        // notification can be read.
        val keepAlive = Robolectric.buildService(VpnKeepAliveService::class.java, started<VpnKeepAliveService>()).create().startCommand(0, 1).get()
        assertEquals("HVZE: VPN подключён", shadowOf(keepAlive).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        waitUntil { screen.hasText("ПОДКЛЮЧЕНО") }
        val asked = shadowOf(screen).lastRequestedPermission
        // Coming up asks for POST_NOTIFICATIONS, and only for it.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())

        screen.power()
        // Disconnecting stops the keep-alive service.
        waitUntil { shadowOf(app).nextStoppedService?.component?.className == VpnKeepAliveService::class.java.name }
        waitUntil { screen.hasText("ОТКЛЮЧЕНО") }
        screen.power()
        waitUntil { screen.hasText("ПОДКЛЮЧЕНО") }
        // Still the same request object: the second connect did not ask again.
        assertSame(asked, shadowOf(screen).lastRequestedPermission)
    }

    @Test
    fun stageSummaryCountsStagesFlowsAndGroupsProblems() {
        // Both logs are written straight into the files XrayDiagnostics reads.
        XrayDiagnostics.errorLog(app).writeText(
            """
            2025/01/02 10:00:00 [Info] [11] dialing TCP to vpn.example:443
            2025/01/02 10:00:00 [Info] [11] tunneling request to 1.2.3.4:443
            2025/01/02 10:00:01 [Warning] [12] dial tcp 5.6.7.8:443: connection refused
            2025/01/02 10:00:02 [Warning] [13] dial tcp 9.9.9.9:443: connection refused
            2025/01/02 10:00:03 [Warning] [14] failed UDP/443 to 1.1.1.1:443
            2025/01/02 10:00:04 [Warning] proxy-1 is dead
            """.trimIndent(),
        )
        XrayDiagnostics.accessLog(app).writeText(
            """
            accepted tcp:142.250.1.1:443 [tun-in >> proxy-0]
            accepted udp:10.8.0.1:53 [tun-in >> proxy-0]
            accepted udp:1.1.1.1:443 [tun-in -> direct]
            accepted tcp:1.2.3.4:80 [socks-0 >> proxy-0]
            """.trimIndent(),
        )
        // From these lines: one dialing, one tunneling and one dead check; three TUN flows, the
        // socks-0 line not counted, so TCP ports show only :443; routes count proxy-0 twice and
        // direct once; the two refused dials group into one problem with the address replaced by
        // IP, and the failed UDP line is not listed.
        assertEquals(
            """
            начато соединений: 1, дошло до сервера (tunneling): 1, проверок «dead»: 1
            потоков из TUN: 3 (TCP 1, DNS 1, прочий UDP 1); порты TCP: :443×1; маршруты: proxy-0×2, direct×1
            2× [Warning] dial tcp IP: connection refused
            """.trimIndent(),
            XrayDiagnostics.stageSummary(app),
        )
    }
}
