/*
 * Exercises the access flows in Robolectric against an in-process BackendServer: a login request
 * that the server approves, rejects, expires or forgets, cancelling a pending request, redeeming
 * an invite code, and parsing invite input. Each test builds MainActivity through start(), drives
 * the Compose UI with the Host helpers type, click and waitUntil, acts on the server directly,
 * then checks Prefs, the tunnel state and GoBackend's running config. setUp and tearDown reset the
 * server, GoBackend and VPN consent so nothing carries between tests. Because start() closes the
 * previous activity first, a second call acts as a restart that must recover its state from Prefs.
 */
package com.gallanor.vpn

import android.os.Build
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import backend.BackendServer
import com.gallanor.vpn.data.ParsedInvite
import com.gallanor.vpn.data.parseInviteInput
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowVpnService

/** Getting access: a request an administrator decides, cancelling it, and an invite code. */
@RunWith(HostRunner::class)
class AccessTest {
    /**
     * Started in setUp and stopped in tearDown; approve, reject, expire and reset are all called
     * on this one instance.
     */
    private val server = BackendServer()
    /**
     * Null until the first start(), so the safe calls in start() and tearDown do nothing when no
     * activity was built.
     */
    private var running: ActivityController<MainActivity>? = null
    /**
     * A getter rather than a stored value, so the Application is read at each use instead of once
     * when the test object is built.
     */
    private val app get() = RuntimeEnvironment.getApplication() as HvzeApp

    @Before fun setUp() {
        // Frames follow the looper clock, so the waiting screen's endless animations let idle() return.
        ShadowChoreographer.setPaused(true)
        server.start()
        // Clears a running config left by an earlier test, so that a connect in this test is seen
        // fresh.
        GoBackend.reset()
        // A null prepare result means VPN consent is already granted, so connecting opens no
        // consent screen.
        ShadowVpnService.setPrepareResult(null)
    }

    @After fun tearDown() {
        // Closes the activity before the server stops.
        running?.pause()?.stop()?.destroy()
        server.stop()
        GoBackend.reset()
        // The main dispatcher runs what the closed activity queued before Robolectric clears the looper.
        idle()
    }

    /** A fresh activity; the one before it is closed, as a restart would. */
    private fun start(): MainActivity {
        running?.pause()?.stop()?.destroy()
        // setup() runs create, start and resume; idle(600) then lets the first screen's effects
        // settle before the caller reads it.
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { running = it }.get().also { idle(600) }
    }

    /**
     * Submits a login on a fresh activity and returns once the waiting screen shows; callers then
     * read the request back with pendingRequests().single().
     */
    private fun requestAccess(login: String) = start().apply {
        type("Ваш логин", login)
        click("ЗАПРОСИТЬ ДОСТУП")
        waitUntil(what = "waiting screen") { hasText("ЖДЁМ ПОДТВЕРЖДЕНИЯ") }
    }

    /**
     * Both the request button and the reason must be on screen, so a connect screen showing
     * another reason keeps waiting until the timeout.
     */
    private fun MainActivity.waitForConnectScreen(reason: String) =
        waitUntil(what = "connect screen with «$reason»") { hasText("ЗАПРОСИТЬ ДОСТУП") && hasText(reason) }

    @Test
    fun approvedRequestSurvivesRestartAndConnects() {
        // The waiting screen shows the login next to Build.MODEL, the device name the request is
        // sent with.
        assertTrue(requestAccess("alice_1").hasText("@alice_1 · ${Build.MODEL}"))
        // A restart before approval: the pending request must be kept in Prefs and the waiting
        // screen must come back.
        val activity = start()
        assertTrue(activity.hasText("ЖДЁМ ПОДТВЕРЖДЕНИЯ"))
        // Approval happens only on the server, so the app must notice it and connect without any
        // tap; the next wait checks that.
        val token = server.approve(server.pendingRequests().single().id)
        waitUntil(what = "tunnel up") { app.tunnelManager.currentState() == Tunnel.State.UP }
        val prefs = app.prefs
        assertEquals(token, prefs.deviceToken)
        assertEquals("https://api.example", prefs.serverBaseUrl)
        assertEquals(Build.MODEL, prefs.deviceName)
        assertEquals("alice_1", prefs.username)
        // Approval clears the stored pending request.
        assertNull(prefs.pendingAccess)
        val device = server.devices().single()
        assertEquals(device.address, prefs.tunnelParams?.address)
        val config = GoBackend.getRunningConfig()
        // The tunnel runs with the stored private key while the server holds the matching public
        // key, so the registered key pair is the one in use.
        assertEquals(prefs.privateKeyBase64, config.`interface`.keyPair.privateKey.toBase64())
        assertEquals(device.publicKey, config.`interface`.keyPair.publicKey.toBase64())
    }

    @Test
    fun closedRequestsReturnToConnectScreenWithReason() {
        // Rejection and expiry are each checked after a restart, so the shown reason has to come
        // from the server's answer to the stored request.
        requestAccess("bob_1")
        server.reject(server.pendingRequests().single().id)
        start().waitForConnectScreen("Администратор отклонил заявку")

        requestAccess("bob_2")
        server.expire(server.pendingRequests().single().id)
        start().waitForConnectScreen("Срок заявки истёк")

        val activity = requestAccess("bob_3")
        // No restart this time: the server forgets the request while this same activity waits, and
        // it must fall back by itself.
        server.reset()
        activity.waitForConnectScreen("Заявка не найдена или устарела")
        // Neither the forgotten request nor a token is left behind.
        assertNull(app.prefs.pendingAccess)
        assertNull(app.prefs.deviceToken)
    }

    @Test
    fun cancelClearsRequestHereAndOnServer() {
        val activity = requestAccess("carol")
        activity.click("ОТМЕНИТЬ ЗАПРОС")
        // Checked right after the click: the local state changes at once, while the server side is
        // awaited below.
        assertTrue(activity.hasText("ЗАПРОСИТЬ ДОСТУП"))
        assertNull(app.prefs.pendingAccess)
        waitUntil(what = "request cancelled on the server") { server.pendingRequests().isEmpty() }
        // A restart must not bring the cancelled request back.
        assertTrue(start().hasText("ЗАПРОСИТЬ ДОСТУП"))
    }

    @Test
    fun inviteCodeWithServerAddressRegistersAndConnects() {
        // Only this code is valid; the first attempt below uses an unknown one.
        server.addInvite("good-code")
        val activity = start()
        activity.click("У МЕНЯ ЕСТЬ КОД ПРИГЛАШЕНИЯ")
        activity.type("Придумайте логин", "dave")
        activity.type("Код приглашения", "nope")
        activity.click("ПОДКЛЮЧИТЬСЯ")
        waitUntil(what = "server's error") { activity.hasText("Код приглашения недействителен") }
        // A refused code leaves the form on screen and stores no token.
        assertTrue(activity.hasText("ПОДКЛЮЧИТЬСЯ"))
        assertNull(app.prefs.deviceToken)

        // The error line names the field too: the text goes to the field itself.
        activity.nodes().last { SemanticsActions.SetText in it.config && "Код приглашения" in it.texts() }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("https://vpn.example/invite/good-code"))
        // Lets the field's new text recompose before the button is clicked.
        idle()
        activity.click("ПОДКЛЮЧИТЬСЯ")
        waitUntil(what = "tunnel up") { app.tunnelManager.currentState() == Tunnel.State.UP }
        // The server address comes from the invite link, not from the code alone.
        assertEquals("https://vpn.example", app.prefs.serverBaseUrl)
        // The stored token is the one the server issued to its only registered device.
        assertEquals(server.devices().single().token, app.prefs.deviceToken)
        assertEquals("dave", app.prefs.username)
    }

    @Test
    fun inviteInputForms() {
        // A bare code is trimmed and has no server; a link keeps scheme, host and port and takes
        // the code either from an /invite/<code> path or a code= query; blank input and a link
        // without a code throw with a user-facing message.
        assertEquals(ParsedInvite(null, "abc"), parseInviteInput("  abc "))
        assertEquals(ParsedInvite("https://api.example:8443", "abc"), parseInviteInput("https://api.example:8443/invite/abc"))
        assertEquals(ParsedInvite("https://vpn.example", "xyz"), parseInviteInput("https://vpn.example/join?code=xyz"))
        assertEquals("Введите код приглашения", runCatching { parseInviteInput("  ") }.exceptionOrNull()?.message)
        assertEquals("В ссылке нет кода приглашения", runCatching { parseInviteInput("https://vpn.example") }.exceptionOrNull()?.message)
    }
}
