/*
 * Exercises the support chat, the in-app update flow, queued error logs and start-up diagnostics
 * against an in-process BackendServer. registeredApp goes through the connect screen itself,
 * typing an invite code and a login, so the whole path from invite to status screen runs in each
 * screen test. The built screen is kept in the screen field. stop destroys that screen before the
 * server goes down and then idles, so no request is left running. Other tests call ApiClient,
 * AppUpdater and PendingLogQueue directly and compare their results with what the server
 * published, using sha256 to compute the expected hex hash.
 */
package com.gallanor.vpn

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import backend.BackendServer
import com.gallanor.vpn.data.ApiClient
import com.gallanor.vpn.data.AppUpdater
import com.gallanor.vpn.data.PendingLogQueue
import com.gallanor.vpn.data.VersionInfo
import com.gallanor.vpn.vpn.XrayDiagnostics
import com.wireguard.android.backend.GoBackend
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowChoreographer

/** Support chat, app updates, server logs and start diagnostics. */
@RunWith(HostRunner::class)
class SupportTest {
    private val server = BackendServer()
    /**
     * Only tests that call registeredApp set it, so stop checks isInitialized before destroying.
     */
    private lateinit var screen: ActivityController<MainActivity>
    private val app get() = RuntimeEnvironment.getApplication() as HvzeApp

    @Before fun start() {
        // Frames follow the looper clock, so a spinning indicator cannot hold idle() forever.
        ShadowChoreographer.setPaused(true)
        // Installs from unknown sources start out forbidden, so the update test meets the
        // permission step first.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        server.start()
    }

    /** The app closes and the server stops before the test ends, so no answer is left in flight. */
    @After fun stop() {
        if (::screen.isInitialized) screen.pause().stop().destroy()
        server.stop()
        idle(300)
        GoBackend.reset()
    }

    @Test
    fun supportChat() {
        // The reply is queued before the app registers, so the first status poll already counts
        // one unread message.
        server.reply("alice", "Здравствуйте")
        val a = registeredApp()
        waitUntil(what = "unread badge") { a.node("ПОДДЕРЖКА").texts() == listOf("ПОДДЕРЖКА", "1") }
        a.click("ПОДДЕРЖКА")
        // shows() lays the content out before looking, which the chat needs before new messages
        // appear in the semantics tree.
        waitUntil(what = "chat loaded") { a.shows("Здравствуйте") }
        a.typeDraft("Не работает")
        a.clickDescribed("Отправить")
        waitUntil(what = "message sent") { a.shows("Не работает") }
        // On the server the chat holds the admin reply, then the user's message, in that order.
        assertEquals(listOf("admin", "user"), server.chat("alice").map { it.sender })
        // Administrator's bubble on the right, the user's on the left.
        assertTrue(a.node("Здравствуйте").boundsInRoot.left > a.node("Не работает").boundsInRoot.right)
        server.reply("alice", "Уже чиним")
        waitUntil(what = "refresh") { a.shows("Уже чиним") }
        server.reset() // the device is gone: loading and sending fail
        waitUntil(what = "load error") { a.hasText("Не удалось загрузить переписку: Токен недействителен") }
        a.typeDraft("Алло")
        a.clickDescribed("Отправить")
        waitUntil(what = "send error") { a.screenTexts().contains("Токен недействителен") }
        // Back from the chat returns to the status screen, recognised by the @alice login.
        a.clickDescribed("Назад")
        assertTrue(a.hasText("@alice"))
    }

    @Test
    fun updateDownloadsChecksAndInstalls() {
        // A stale APK in the updates cache; opening the app must delete it, as checked right after
        // registeredApp.
        val old = File(app.cacheDir, "updates/hvze.apk").apply { parentFile!!.mkdirs(); writeText("old") }
        // A seeded Random, so the 200,000 bytes are the same on every run.
        val apk = Random(5).nextBytes(200_000)
        server.publishVersion("2.14.0", apk)
        val a = registeredApp()
        assertFalse(old.exists())
        waitUntil(what = "banner") { a.hasText("Доступна версия 2.14.0") && a.hasText("Позже") }
        // With installs forbidden, Обновить asks for permission and opens the unknown-sources
        // settings.
        a.click("Обновить")
        assertTrue(a.hasText("Разрешите установку"))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, a.lastStarted()?.action)
        // Once installs are allowed, the second press must download the APK and lead to a
        // broadcast with the app's install action.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        a.click("Обновить")
        waitUntil(what = "install committed") {
            shadowOf(app).broadcastIntents.any { it.action == "com.gallanor.vpn.UPDATE_INSTALLED" }
        }
        // Exactly one installer session, and the cached file at the same path now holds the
        // published bytes.
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
        assertTrue(apk.contentEquals(old.readBytes()))
        // Позже hides the banner.
        a.click("Позже")
        assertFalse(a.hasText("Доступна версия"))
    }

    @Test
    fun mandatoryFailedAndReinstallUpdates() {
        registeredApp()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // minVersionCode = 52 makes the update mandatory, which shows as a banner without Позже.
        server.publishVersion("2.15.0", Random(1).nextBytes(1000), minVersionCode = 52)
        // A new screen is opened so it reads the newly published version.
        var a = restarted()
        waitUntil(what = "mandatory banner") { a.hasText("Доступна версия 2.15.0") }
        assertFalse(a.hasText("Позже"))
        // Another APK under the announced version: its hash differs from the one the app knows.
        server.publishVersion("2.15.0", Random(2).nextBytes(1000), minVersionCode = 52)
        // The downloaded bytes fail the hash check, so the app opens the download page instead and
        // logs exactly one error under the update source.
        a.click("Обновить")
        waitUntil(what = "download page") { a.hasText("открываю страницу загрузки") }
        assertEquals("https://api.example", a.lastStarted()?.dataString)
        waitUntil(what = "update error logged") { server.logs("alice", "update").map { it.level } == listOf("error") }
        // reinstallBelow = 52 with no minimum turns the same version into an optional reinstall,
        // shown with the login note and a Позже button.
        server.publishVersion("2.15.0", Random(2).nextBytes(1000), reinstallBelow = 52)
        a = restarted()
        waitUntil(what = "reinstall note") { a.hasText("Ваш логин: @alice") }
        assertTrue(a.hasText("Позже"))
        a.click("Обновить")
        assertEquals(Intent.ACTION_VIEW, a.lastStarted()?.action)
    }

    @Test
    fun errorsQueueOfflineAndFollowTheNextStatusPoll() {
        registeredApp()
        server.stop()
        // With the server down, the error can only be queued in prefs.
        app.tunnelManager.reportError("туннель упал")
        idle(10_000) // the status poll fails without the server
        waitUntil(what = "queued") { app.prefs.pendingLogs.orEmpty().contains("status_poll") }
        assertTrue(app.prefs.pendingLogs!!.contains("туннель упал"))
        server.start()
        idle(10_000)
        // With the server back, the next poll sends the queue and sets pendingLogs to null.
        waitUntil(what = "flushed") { app.prefs.pendingLogs == null }
        val logs = server.logs("alice")
        // The tunnel error is sent first, then one or more status_poll warnings from the failed
        // polls.
        assertEquals(listOf("error" to "tunnel"), logs.take(1).map { it.level to it.source })
        assertEquals("туннель упал", logs[0].message)
        assertTrue(logs.drop(1).isNotEmpty() && logs.drop(1).all { it.level == "warning" && it.source == "status_poll" })
    }

    @Test
    fun diagnosticsAtStartAreUploadedOnce() {
        registeredApp()
        // Three traces of an earlier run: a crash file, an Xray crumb, and a low-memory exit of
        // the :xray process.
        File(app.filesDir, "last-crash.txt").writeText("поток main\nIllegalStateException: сбой")
        XrayDiagnostics.crumb(app, "ядро запущено")
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setProcessName("com.gallanor.vpn:xray")
                .setReason(ApplicationExitInfo.REASON_LOW_MEMORY).setTimestamp(System.currentTimeMillis()).build(),
        )
        // init must upload each trace as an error log, which gives 3 entries.
        XrayDiagnostics.init(app, app.prefs)
        waitUntil(what = "uploads") { server.logs("alice").size == 3 }
        val bySource = server.logs("alice").associateBy { it.source }
        assertTrue(bySource.getValue("app-crash").message.contains("сбой"))
        assertTrue(bySource.getValue("xray-crumbs").message.startsWith("ОБОРВАЛОСЬ"))
        assertTrue(bySource.getValue("app-exit").message.startsWith("LOW_MEMORY"))
        assertTrue(bySource.values.all { it.level == "error" })
        // A second init finds nothing new, so the count is still 3 after idling.
        XrayDiagnostics.init(app, app.prefs)
        idle(1000)
        assertEquals(3, server.logs("alice").size)
    }

    @Test
    fun pendingLogQueueTrimsOldestAndStopsAtFirstFailure() = runBlocking {
        val queue = PendingLogQueue(app.prefs)
        // 52 entries go into the queue, but the first flush starts at m3, so the two oldest were
        // dropped and 50 remain.
        for (i in 1..52) queue.enqueue("error", "test", "m$i", i.toLong())
        val sent = ArrayList<String>()
        // The sender returns false for m5, so flush stops there: m3 and m4 leave the queue and m5
        // stays at its head.
        queue.flush { _, _, message, _ -> sent += message; message != "m5" }
        assertEquals(listOf("m3", "m4", "m5"), sent)
        sent.clear()
        queue.flush { _, _, message, _ -> sent += message; true }
        // The second flush sends m5 through m52, 48 messages, and the emptied queue leaves the
        // pref null.
        assertEquals((5..52).map { "m$it" }, sent)
        assertNull(app.prefs.pendingLogs)
    }

    @Test
    fun versionInfoParsing() {
        val api = ApiClient("https://api.example")
        // With no version published, fetchVersionInfo returns null.
        assertNull(api.fetchVersionInfo())
        val apk = byteArrayOf(1, 2, 3)
        // Thresholds of zero come back as null fields; 52 and 60 come back as they were set.
        server.publishVersion("2.14.0", apk, reinstallBelow = 0, minVersionCode = 0)
        assertEquals(VersionInfo("2.14.0", sha256(apk), null, null), api.fetchVersionInfo())
        server.publishVersion("2.14.0", apk, reinstallBelow = 52, minVersionCode = 60)
        assertEquals(VersionInfo("2.14.0", sha256(apk), 52, 60), api.fetchVersionInfo())
    }

    @Test
    fun updaterRefusesWrongHash() {
        val apk = Random(7).nextBytes(300_000)
        server.publishVersion("2.14.0", apk)
        val updater = AppUpdater(app)
        // A wrong hash throws IOException and leaves no file in the updates cache.
        assertThrows(IOException::class.java) { updater.download("https://api.example", sha256(byteArrayOf(9))) {} }
        assertFalse(File(app.cacheDir, "updates/hvze.apk").exists())
        val progress = ArrayList<Int>()
        // The upper-case hash is still accepted; progress must end at 100 and never go down, since
        // sorting leaves it unchanged.
        val file = updater.download("https://api.example", sha256(apk).uppercase()) { progress += it }
        assertTrue(apk.contentEquals(file.readBytes()))
        assertEquals(100, progress.last())
        assertEquals(progress.sorted(), progress)
    }

    /** Registers this device for real: an invite from the administrator, entered on the connect screen. */
    private fun registeredApp(): Activity {
        // The invite must exist on the server before its code is typed.
        server.addInvite("inv-5")
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = screen.get()
        idle(600)
        a.click("У МЕНЯ ЕСТЬ КОД ПРИГЛАШЕНИЯ")
        a.type("Код приглашения", "inv-5")
        a.type("Придумайте логин", "alice")
        a.click("ПОДКЛЮЧИТЬСЯ")
        waitUntil(what = "status screen") { a.hasText("@alice") }
        // Empties the queue of started activities, so later lastStarted calls see only the test's
        // own steps.
        a.lastStarted()
        return a
    }

    /** The app opened again: a new MainActivity in place of the last one. */
    private fun restarted(): Activity {
        // The old screen is destroyed first, so its loops end before the new one starts.
        screen.pause().stop().destroy()
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(600)
        return screen.get()
    }

    /** Lays out the Compose content as a drawn frame would (the host draws none), then looks for [text]. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun Activity.shows(text: String): Boolean {
        // Walks the view tree depth-first, measuring and laying out every Compose root so newly
        // added content gets its layout.
        fun layOut(v: View) {
            if (v is ViewRootForTest) v.measureAndLayoutForTest()
            if (v is ViewGroup) (0 until v.childCount).forEach { layOut(v.getChildAt(it)) }
        }
        layOut(window.decorView)
        return hasText(text)
    }

    /** The last activity started so far (earlier ones are dropped). */
    private fun Activity.lastStarted(): Intent? = generateSequence { shadowOf(this).nextStartedActivity }.lastOrNull()

    private fun Activity.clickDescribed(description: String) {
        // Uses the last node whose content description contains the text, then invokes its click
        // action as tap does.
        val n = nodes().last { description in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        n.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun Activity.typeDraft(text: String) {
        // The last node with a SetText action is taken as the draft field; its text is set
        // directly, not typed key by key.
        nodes().last { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        idle()
    }

    /**
     * Lower-case hex, two digits per byte; %02x renders a negative byte as its unsigned value, so
     * -1 becomes ff.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
