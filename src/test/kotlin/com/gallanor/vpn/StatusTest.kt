/*
 * Drives the main screen of a registered device against an in-process BackendServer and
 * GoBackend's static hooks. It covers the power button and VPN consent, offline connects, status
 * polling, connection modes, switches, excluded apps, details and device reset. Each screen test
 * starts from startRegistered, which redeems an invite through ApiClient and writes the results
 * into prefs before MainActivity is built, so the screen opens already registered. Interaction
 * goes through Compose semantics: nodes are found by text or content description, their OnClick
 * action is invoked, and then the loopers are idled. Outcomes are read from screen texts, prefs
 * fields such as vpnWanted and connectionMode, and the config GoBackend reports as running.
 */
package com.gallanor.vpn

import android.app.Activity
import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import backend.BackendServer
import com.gallanor.vpn.data.ApiClient
import com.gallanor.vpn.data.TunnelParams
import com.gallanor.vpn.vpn.buildSavedConfig
import com.gallanor.vpn.vpn.buildWgConfig
import com.wireguard.android.backend.GoBackend
import com.wireguard.crypto.KeyPair
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowVpnService

@RunWith(HostRunner::class)
class StatusTest {
    /**
     * JUnit builds a new StatusTest for each test, so every test gets its own server with no
     * invites, tokens or messages carried over.
     */
    private val server = BackendServer()
    /**
     * A getter, so prefs always refer to the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication() as HvzeApp
    private val prefs get() = app.prefs
    /**
     * Set by startRegistered; setEnabled and addTraffic address the device by it, so
     * startRegistered must run before them.
     */
    private lateinit var token: String
    /**
     * Null until startRegistered builds the screen; wgConfigAndEndpointRules never opens one,
     * which is why tearDown uses safe calls.
     */
    private var activity: ActivityController<MainActivity>? = null

    @Before fun setUp() {
        // Frames follow the looper clock, so a spinning indicator cannot hold idle() forever.
        ShadowChoreographer.setPaused(true)
        // GoBackend's hooks and the consent answer are static, so they outlive the test instance
        // and are reset here; a null prepare result means consent is already given.
        GoBackend.reset()
        ShadowVpnService.setPrepareResult(null)
        server.start()
    }

    @After fun tearDown() {
        // Ends the screen's loops, so none of them reaches the next test's server or device.
        activity?.pause()?.stop()?.destroy()
        // Lets work cancelled by destroy run to its end before the server goes away.
        idle()
        server.stop()
        GoBackend.reset()
    }

    /** Registers by an invite through the app's ApiClient, stores what completeRegistration stores, opens the app. */
    private fun startRegistered(mode: String = "wireguard", before: () -> Unit = {}): Activity {
        server.addInvite("inv-1")
        val keys = KeyPair()
        // Only the public key is sent; the private half is stored in prefs below, where a saved
        // config can be built from it later.
        val r = ApiClient("https://vpn.example").redeem("inv-1", keys.publicKey.toBase64(), "alice", "Pixel")
        token = r.deviceToken
        prefs.serverBaseUrl = "https://vpn.example"
        prefs.deviceToken = r.deviceToken
        prefs.privateKeyBase64 = keys.privateKey.toBase64()
        prefs.deviceName = "Pixel"
        prefs.username = r.username
        prefs.tunnelParams = r.tunnel
        prefs.connectionMode = mode
        // Runs after prefs are filled but before the activity exists, so the server or backend
        // state it sets is what the screen sees when it starts.
        before()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The idle lets start-up work settle before the test acts on the screen.
        return activity!!.get().also { idle(600) }
    }

    /**
     * Takes the last node in nodes() order that matches. The click action is invoked directly, not
     * through a touch; the !! fails the test if the node has a click entry with no action.
     */
    private fun Activity.tap(pick: (SemanticsNode) -> Boolean) {
        nodes().last(pick).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * The power button is found by its content description; the same tap connects or disconnects
     * depending on the current state.
     */
    private fun Activity.connect() = tap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains("Подключение") }

    /**
     * Returns the same Activity so calls can chain; `what` names the state being awaited.
     */
    private fun Activity.connected() = also { it.connect(); waitUntil(what = "UP") { it.hasText("ПОДКЛЮЧЕНО") } }

    /**
     * Null when no tunnel is up. runningEndpoint needs exactly one peer, because single() throws
     * otherwise, and gives null when that peer has no endpoint; runningDns turns each InetAddress
     * into its text form.
     */
    private fun running() = GoBackend.getRunningConfig()
    private fun runningEndpoint() = running()?.peers?.single()?.endpoint?.orElse(null)?.toString()
    private fun runningDns() = running()?.`interface`?.dnsServers?.map { it.hostAddress }

    @Test
    fun powerButtonConnectsDisconnectsAsksConsentAndHonoursDisabledAccess() {
        // A fresh wireguard registration must reach ПОДКЛЮЧЕНО, set vpnWanted, and run a peer at
        // the endpoint the server handed out on redeem.
        val a = startRegistered().connected()
        assertTrue(prefs.vpnWanted)
        assertEquals("vpn.example:51820", runningEndpoint())
        // A second press disconnects; both the label and the backend must show it before vpnWanted
        // is checked.
        a.connect()
        waitUntil(what = "DOWN") { a.hasText("ОТКЛЮЧЕНО") && running() == null }
        assertFalse(prefs.vpnWanted)

        // VPN consent: declined, then given.
        fun answer(result: Int) {
            a.connect()
            waitUntil(what = "consent asked") { shadowOf(a).peekNextStartedActivityForResult() != null }
            shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, result, null)
        }
        // A non-null prepare Intent means the system still wants consent, so connect must ask
        // before any tunnel is built.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        answer(Activity.RESULT_CANCELED)
        waitUntil(what = "declined") { a.hasText("Без разрешения на VPN подключиться нельзя") }
        assertNull(running())
        // After a refusal there is no tunnel and vpnWanted stays false.
        assertFalse(prefs.vpnWanted)
        answer(Activity.RESULT_OK)
        waitUntil(what = "UP after consent") { a.hasText("ПОДКЛЮЧЕНО") }
        a.connect()
        waitUntil(what = "DOWN") { running() == null }

        // Offline the saved config is used.
        ShadowVpnService.setPrepareResult(null)
        server.stop()
        a.connected().connect()
        waitUntil(what = "DOWN again") { running() == null }
        server.start()

        // With the device disabled on the server, the next connect is refused, and even after 500
        // more of idle no tunnel appears.
        server.setEnabled(token, false)
        a.connect()
        waitUntil(what = "refused") { a.hasText("Доступ отключён администратором") }
        idle(500)
        assertNull(running())
        assertTrue(a.hasText("ОТКЛЮЧЕНО"))
    }

    @Test
    fun secondTapCancelsAConnectThatWaitsForTheServer() {
        // The real server is stopped before the screen opens, so the silent socket below can
        // listen in its place.
        val a = startRegistered { server.stop() }
        // In the server's place: takes the status request and never answers.
        val silent = ServerSocket(443, 50, InetAddress.getLoopbackAddress())
        val held = CopyOnWriteArrayList<Socket>()
        // A daemon thread cannot keep the JVM alive; runCatching absorbs the exception accept
        // throws once silent is closed, which ends the loop.
        thread(isDaemon = true) { runCatching { while (true) held += silent.accept() } }
        a.connect()
        // Once a connection is held, the app is mid-connect, waiting on its status request.
        waitUntil(what = "request held") { held.isNotEmpty() }
        assertTrue(a.hasText("ПОДКЛЮЧАЕМ…"))
        // The label must flip back at once; only the tap's own idle runs, and the held request is
        // still pending.
        a.connect()
        assertTrue(a.hasText("ОТКЛЮЧЕНО"))
        silent.close()
        held.forEach { it.close() } // the request ends: offline, the saved config would connect
        // The 2000 of idle is when a connect that outlived the cancel would bring the tunnel up;
        // no running config and vpnWanted false show it was dropped.
        idle(2000)
        assertNull(running())
        assertFalse(prefs.vpnWanted)
        assertTrue(a.hasText("ОТКЛЮЧЕНО"))
    }

    @Test
    fun statusPollShowsMessagesAndDropsADisabledDevice() {
        // All server state is set before the screen exists, so the first status poll already sees
        // the broadcast, the personal message, the support reply and the disabled flag.
        val a = startRegistered {
            server.setBroadcast("Плановые работы")
            server.setUserMessage("alice", "Лично вам")
            server.reply("alice", "Ответ поддержки")
            server.setEnabled(token, false)
            // Android starts the VPN as always-on before the screen opens.
            GoBackend.triggerAlwaysOn()
            // Waiting inside before means the tunnel is already up when MainActivity starts, so
            // the poll has to take down a tunnel the screen did not start.
            waitUntil(what = "always-on UP") { running() != null }
        }
        waitUntil(what = "status") { a.hasText("Плановые работы") }
        assertTrue(a.hasText("Лично вам"))
        // The support button's texts are its label and the unread count; one admin reply gives 1.
        assertEquals(listOf("ПОДДЕРЖКА", "1"), a.node("ПОДДЕРЖКА").texts())
        // The disabled flag from the poll both shows the administrator message and stops the
        // always-on tunnel.
        waitUntil(what = "dropped") { a.hasText("Доступ отключён администратором") && running() == null }
        assertFalse(prefs.vpnWanted)
    }

    @Test
    fun statusPollMovesARunningTunnelToChangedEndpoints() {
        startRegistered().connected()
        // The new endpoint reaches the app only through a later status poll, which is why the wait
        // gets an explicit limit of 12.
        server.setEndpoints("vpn-server.example:51821")
        waitUntil(12, "reconnect to the new endpoint") { runningEndpoint() == "vpn-server.example:51821" }
    }

    @Test
    fun statusServerErrorShowsAtOnce() {
        // server.reset() drops the device, so the stored token is unknown and the first poll's
        // error answer must show without waiting for repeated failures.
        val a = startRegistered { server.reset() }
        waitUntil(5, "server error") { a.hasText("Токен недействителен") }
    }

    @Test
    fun statusNetworkFailuresShowOnlyAfterThreeInARow() {
        val a = startRegistered { server.stop() }
        // Each failed poll leaves one status_poll entry in pendingLogs, so the split count minus
        // one counts them; two entries give three pieces, which is 2.
        fun failures() = prefs.pendingLogs.orEmpty().split("status_poll").size - 1
        waitUntil(12, "second failed poll") { failures() == 2 }
        // After two failures the banner must still be hidden; it appears with the third.
        assertFalse(a.hasText("Нет связи с сервером"))
        waitUntil(12, "third failed poll") { a.hasText("Нет связи с сервером") }
    }

    @Test
    fun connectionModeFetchesParametersAndShowsFailures() {
        val a = startRegistered()
        // Opens the mode selector, then taps the last node whose first text equals the title.
        fun pick(title: String) { a.click("Способ подключения"); a.tap { it.texts().firstOrNull() == title } }
        val vless = server.vlessParams
        // Without VLESS parameters on the server the fetch fails: the mode stays wireguard and no
        // progress indicator is left on screen.
        server.vlessParams = null
        pick("Обход блокировок")
        waitUntil(what = "vless error") { a.hasText("Не удалось включить обход блокировок: VLESS не настроен на сервере") }
        assertEquals("wireguard", prefs.connectionMode)
        assertTrue(a.nodes().none { it.config.contains(SemanticsProperties.ProgressBarRangeInfo) })
        server.vlessParams = vless
        pick("Обход блокировок")
        waitUntil(what = "vless") { prefs.connectionMode == "vless" }
        // The fetched parameters are stored in prefs, matched here by uuid.
        assertEquals(vless!!.uuid, prefs.vlessParams!!.uuid)

        val turn = server.turnParams
        // The same failure path for TURN; the mode that was set before, now vless, is kept.
        server.turnParams = null
        pick("Белые списки")
        waitUntil(what = "turn error") { a.hasText("Не удалось включить режим «Белые списки»: TURN не настроен на сервере") }
        assertEquals("vless", prefs.connectionMode)
        server.turnParams = turn
        pick("Белые списки")
        waitUntil(what = "turn") { prefs.connectionMode == "turn" }
        assertEquals(turn!!.peer, prefs.turnParams!!.peer)

        // Auto and WireGuard need no fetch, so the mode is stored by the time the tap's idle
        // returns, with no waitUntil.
        pick("Авто")
        assertEquals("auto", prefs.connectionMode)
        pick("WireGuard")
        assertEquals("wireguard", prefs.connectionMode)
        assertTrue(a.node("Способ подключения").texts().contains("WireGuard"))
    }

    @Test
    fun adBlockSwitchStoresAndRebuildsTheTunnelDns() {
        val a = startRegistered().connected()
        // With ad blocking off, the tunnel uses the DNS from the redeemed tunnel params.
        assertEquals(listOf("10.8.0.1"), runningDns())
        // The switch writes prefs at once; the running tunnel is rebuilt with the ad-block DNS
        // afterwards, hence the wait.
        a.click("Блокировка рекламы")
        assertTrue(prefs.adBlockEnabled)
        waitUntil(what = "ad-block DNS") { runningDns() == listOf("94.140.14.14") }
    }

    @Test
    fun ruDirectSwitchIsStored() {
        val a = startRegistered(mode = "auto")
        a.click("Российские сайты напрямую")
        assertTrue(prefs.ruDirect)
        // After one click the stored flag and the switch's toggle state must agree.
        assertEquals(ToggleableState.On, a.node("Российские сайты напрямую").config[SemanticsProperties.ToggleableState])
    }

    @Test
    fun appsScreenExcludesAnAppFromARunningTunnel() {
        val pkg = "org.example.browser"
        val main = ComponentName(pkg, "$pkg.Main")
        // Adds one launcher activity for a test package to the shadow package manager, so the apps
        // screen has an entry to list.
        shadowOf(app.packageManager).run {
            addActivityIfNotPresent(main)
            addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val a = startRegistered().connected()
        a.click("Приложения в обход VPN")
        waitUntil(what = "app list") { a.hasText(pkg) }
        // Clicking the package excludes it: prefs change at once, and the running tunnel is then
        // rebuilt with it in excludedApplications.
        a.click(pkg)
        assertEquals(setOf(pkg), prefs.excludedApps)
        waitUntil(what = "rebuilt tunnel") { running()?.`interface`?.excludedApplications == setOf(pkg) }
        (a as ComponentActivity).onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(a.hasText("ПОДКЛЮЧЕНО"))
    }

    @Test
    fun detailsShowTrafficSpeedDeviceAndAlwaysOn() {
        // 3L shl 20 is 3,145,728 bytes and 1L shl 20 is 1,048,576, which the details show as 3.0
        // МБ and 1.0 МБ.
        val a = startRegistered { server.addTraffic(token, 3L shl 20, 1L shl 20) }.connected()
        GoBackend.triggerAlwaysOn()
        a.click("ПОДРОБНЕЕ")
        waitUntil(what = "traffic") { a.hasText("3.0 МБ") && a.hasText("1.0 МБ") }
        a.click("ПРОВЕРИТЬ СКОРОСТЬ")
        // Speed results start with the ↓ sign; if the next assert fails, its message lists every
        // text on screen.
        waitUntil(30, "speed") { a.hasText("↓ ") }
        assertTrue(a.screenTexts().toString(), a.hasText("сеть ") && a.hasText("VPN "))
        a.click("УСТРОЙСТВО")
        // Each expected device-tab value is checked on its own, with the text as the assert
        // message, so a failure names the missing value.
        for (text in listOf("Pixel", "10.8.0.2/32", "10.8.0.1", "только что", "vpn.example", "нет", "2.13.1", "включён")) {
            assertTrue(text, a.hasText(text))
        }
        a.click("Постоянный VPN")
        // The always-on row only opens the system VPN settings.
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(a).nextStartedActivity.action)
    }

    @Test
    fun resetRevokesOnTheServerOrStaysRegistered() {
        // The server is down from the start, yet connected() succeeds from the saved config.
        val a = startRegistered { server.stop() }.connected()
        a.click("Сбросить устройство")
        a.click("Сбросить")
        // Revoke needs the server, so it fails: the device stays registered and the tunnel keeps
        // running.
        waitUntil(8, "revoke failure") { a.hasText("Не удалось отвязать устройство") }
        assertTrue(prefs.isRegistered())
        assertNotNull(running())

        // With the server back, the same row and confirm clicks revoke on the server, clear the
        // registration, stop the tunnel and return to the connect screen.
        server.start()
        a.click("Сбросить устройство")
        a.click("Сбросить")
        waitUntil(what = "connect screen") { a.hasText("ЗАПРОСИТЬ ДОСТУП") }
        assertTrue(server.devices().isEmpty())
        assertFalse(prefs.isRegistered())
        assertNull(running())
    }

    @Test
    fun wgConfigAndEndpointRules() {
        val key = KeyPair().publicKey.toBase64()
        // Two addresses in one comma-separated string; the list argument holds a duplicate and the
        // primary endpoint, both of which allEndpoints must drop.
        val p = TunnelParams(
            "10.8.0.2/32, fd00::2/128", "10.8.0.1", "94.140.14.14", key, "vpn.example:51820", "0.0.0.0/0", 25,
            "b.example:2", listOf("c.example:3", "vpn.example:51820", "c.example:3"),
        )
        val priv = KeyPair().privateKey.toBase64()
        // With ad blocking off, the excluded set passes straight into the interface.
        val plain = buildWgConfig(priv, p, false, setOf("org.x")).`interface`
        assertEquals(listOf("10.8.0.1"), plain.dnsServers.map { it.hostAddress })
        assertEquals(setOf("org.x"), plain.excludedApplications)
        // The address string yields 2 entries, one per comma-separated part.
        assertEquals(2, plain.addresses.size)
        assertEquals(listOf("94.140.14.14"), buildWgConfig(priv, p, true, emptySet()).`interface`.dnsServers.map { it.hostAddress })
        // A non-empty list wins over the single fallback; the primary stays first, once.
        assertEquals(listOf("vpn.example:51820", "c.example:3"), p.allEndpoints())
        // With an empty list, the single fallback b.example:2 follows the primary.
        assertEquals(listOf("vpn.example:51820", "b.example:2"), p.copy(fallbackEndpoints = emptyList()).allEndpoints())
    }

    @Test
    fun accessStateDropsTheTunnelOnlyWhenDisabled() {
        startRegistered()
        prefs.vpnWanted = true
        // Connects through the tunnel manager without the screen; buildSavedConfig must find a
        // config in the prefs that startRegistered wrote, or the !! fails.
        app.tunnelManager.connect(buildSavedConfig(prefs)!!)
        waitUntil(what = "UP") { running() != null }
        var disabled = false
        var connecting = true
        // With enabled = true the running tunnel and vpnWanted must be left alone; the two lambdas
        // record what applyAccessState reports for disabled and connecting.
        applyAccessState(prefs, app.tunnelManager, false, { disabled = it }, { connecting = it }, enabled = true)
        idle(300)
        assertNotNull(running())
        assertTrue(prefs.vpnWanted)
        // With enabled = false, access is marked disabled in both the callback and prefs,
        // vpnWanted and connecting are cleared, and the tunnel is taken down.
        applyAccessState(prefs, app.tunnelManager, false, { disabled = it }, { connecting = it }, enabled = false)
        assertTrue(disabled && prefs.accessDisabled)
        assertFalse(prefs.vpnWanted || connecting)
        waitUntil(what = "DOWN") { running() == null }
        // Enabling again clears the disabled flag in both places.
        applyAccessState(prefs, app.tunnelManager, true, { disabled = it }, { connecting = it }, enabled = true)
        assertFalse(disabled || prefs.accessDisabled)
    }
}
