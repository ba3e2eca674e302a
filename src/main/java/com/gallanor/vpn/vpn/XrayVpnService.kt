package com.gallanor.vpn.vpn

import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import com.gallanor.vpn.HvzeApp
import com.gallanor.vpn.data.Prefs
import com.gallanor.vpn.data.VlessEndpoint
import com.gallanor.vpn.data.VlessParams
import com.gallanor.vpn.data.vlessParamsFromJson
import libXray.LibXray
import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONObject

/**
 * VPN-сервис режима «Обход блокировок» (процесс `:xray`): строит TUN, запускает ядро Xray с
 * конфигом из [VlessParams] и отвечает [XrayController] широковещательными
 * [XrayController.ACTION_STATE]: up, beat каждые [BEAT_MS], down, error.
 */
class XrayVpnService : VpnService() {

    private var tun: ParcelFileDescriptor? = null
    private val main = Handler(Looper.getMainLooper())

    // Heartbeat: пока ядро работает, контроллер каждые 5 с слышит, что процесс жив.
    private val beat = object : Runnable {
        override fun run() {
            if (!LibXray.isRunning()) return
            send(XrayController.KIND_BEAT)
            main.postDelayed(this, BEAT_MS)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == XrayController.ACTION_STOP) {
            shutdown()
            // Последней строкой журнала: по ней XrayDiagnostics отличает штатную остановку от обрыва.
            XrayDiagnostics.crumb(this, XrayDiagnostics.CLEAN_STOP)
            send(XrayController.KIND_DOWN)
            stopSelf()
        } else {
            start(intent)
        }
        return START_NOT_STICKY
    }

    private fun start(intent: Intent?) {
        val prefs = (application as HvzeApp).prefs
        // A new start (other parameters, the RU toggle) replaces a running core without a DOWN.
        shutdown()
        XrayDiagnostics.resetLogs(this)
        XrayDiagnostics.crumb(this, "старт обхода")
        val params = intent?.getStringExtra(XrayController.EXTRA_PARAMS)?.let(::vlessParamsFromJson)
        if (intent == null || params == null) {
            fail(prefs, "нет параметров сервера")
            return
        }
        val excluded = intent.getStringArrayListExtra(XrayController.EXTRA_EXCLUDED).orEmpty()
        val dns = intent.getStringArrayListExtra(XrayController.EXTRA_DNS).orEmpty()
        val ruDirect = intent.getBooleanExtra(XrayController.EXTRA_RU_DIRECT, false)
        try {
            XrayDiagnostics.crumb(this, "TUN: исключено приложений ${excluded.size}, DNS ${dns.joinToString()}")
            val fd = establishTun(excluded, dns)
            tun = fd
            XrayDiagnostics.crumb(
                this,
                "запуск ядра: ${params.host}:${params.port}, ретрансляторов ${params.relays.size}, " +
                    "РФ напрямую: ${if (ruDirect) "да" else "нет"}",
            )
            LibXray.start(buildXrayConfig(params, ruDirect), fd.fd)
        } catch (e: Exception) {
            fail(prefs, e.message ?: e.javaClass.simpleName)
            return
        }
        XrayDiagnostics.crumb(this, "ядро запущено")
        send(XrayController.KIND_UP)
        XrayDiagnostics.reportRunning(this, prefs, true, params)
        main.postDelayed(beat, BEAT_MS)
    }

    private fun establishTun(excluded: List<String>, dns: List<String>): ParcelFileDescriptor {
        // The InetAddress overloads: the String ones parse with libcore's
        // InetAddress.parseNumericAddress, which a JVM host lacks. Literals are never looked up.
        val builder = Builder()
            .setSession("HVZE · обход блокировок")
            .addAddress(InetAddress.getByName(TUN_ADDRESS), 30)
            .setMtu(MTU)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
        dns.forEach { builder.addDnsServer(InetAddress.getByName(it)) }
        // The app itself stays outside the TUN, so the core's own connections to the server
        // bypass it.
        (excluded + packageName).forEach { app ->
            try {
                builder.addDisallowedApplication(app)
            } catch (_: PackageManager.NameNotFoundException) {
                Log.w(TAG, "Приложение $app не установлено, пропускаю")
            }
        }
        // null, когда у приложения нет разрешения на VPN.
        return builder.establish() ?: throw IllegalStateException("система не дала создать VPN (нет разрешения)")
    }

    /**
     * Конфиг ядра. Для каждого адреса — основной сервер, затем ретрансляторы — свой выход VLESS
     * и свой SOCKS-вход с 10801 (так их читает [XrayDiagnostics.speedTest]); всё из TUN идёт
     * на основной сервер, с [ruDirect] российские адреса — напрямую.
     */
    private fun buildXrayConfig(params: VlessParams, ruDirect: Boolean): String {
        val servers = listOf(VlessEndpoint(params.host, params.port)) + params.relays
        val inbounds = JSONArray().put(
            JSONObject().put("tag", TUN_IN).put("protocol", "tun")
                .put("settings", JSONObject().put("name", "xray0").put("MTU", MTU))
                // Без sniffing правила по доменам не видят трафик из TUN: там только IP.
                .put("sniffing", JSONObject().put("enabled", true).put("routeOnly", true)
                    .put("destOverride", JSONArray().put("http").put("tls").put("quic"))),
        )
        val outbounds = JSONArray()
        val rules = JSONArray()
        servers.forEachIndexed { i, server ->
            inbounds.put(
                JSONObject().put("tag", "socks-$i").put("protocol", "socks")
                    .put("listen", "127.0.0.1").put("port", SOCKS_PORT + i)
                    .put("settings", JSONObject().put("udp", true)),
            )
            outbounds.put(vlessOutbound("proxy-$i", server, params))
            rules.put(rule("socks-$i", "proxy-$i"))
        }
        outbounds.put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
        if (ruDirect) {
            rules.put(rule(TUN_IN, "direct").put("domain", JSONArray(RU_DOMAINS)))
            rules.put(rule(TUN_IN, "direct").put("ip", JSONArray().put("geoip:ru")))
        }
        rules.put(rule(TUN_IN, "proxy-0"))
        return JSONObject()
            .put(
                "log",
                JSONObject()
                    .put("access", XrayDiagnostics.accessLog(this).path)
                    .put("error", XrayDiagnostics.errorLog(this).path)
                    .put("loglevel", "info"),
            )
            .put("inbounds", inbounds)
            .put("outbounds", outbounds)
            .put("routing", JSONObject().put("domainStrategy", "IPIfNonMatch").put("rules", rules))
            .toString()
    }

    private fun vlessOutbound(tag: String, server: VlessEndpoint, params: VlessParams): JSONObject {
        val user = JSONObject().put("id", params.uuid).put("encryption", "none").put("flow", "xtls-rprx-vision")
        val vnext = JSONObject().put("address", server.host).put("port", server.port)
            .put("users", JSONArray().put(user))
        val reality = JSONObject().put("serverName", params.serverName).put("publicKey", params.publicKey)
            .put("shortId", params.shortId).put("fingerprint", "chrome")
        return JSONObject().put("tag", tag).put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(vnext)))
            .put("streamSettings", JSONObject().put("network", "tcp").put("security", "reality")
                .put("realitySettings", reality))
    }

    private fun rule(inbound: String, outbound: String): JSONObject =
        JSONObject().put("inboundTag", JSONArray().put(inbound)).put("outboundTag", outbound)

    private fun fail(prefs: Prefs, reason: String) {
        val message = "Не удалось запустить режим «Обход блокировок»: $reason"
        Log.e(TAG, message)
        XrayDiagnostics.crumb(this, "ошибка: $reason")
        XrayDiagnostics.reportFailure(prefs, message)
        send(XrayController.KIND_ERROR, message)
        shutdown()
        send(XrayController.KIND_DOWN)
        stopSelf()
    }

    /** Останавливает ядро и закрывает TUN; повторный вызов ничего не делает. */
    private fun shutdown() {
        main.removeCallbacks(beat)
        LibXray.stop()
        runCatching { tun?.close() }
        tun = null
    }

    private fun send(kind: String, message: String? = null) {
        val intent = Intent(XrayController.ACTION_STATE).setPackage(packageName)
            .putExtra(XrayController.EXTRA_KIND, kind)
        if (message != null) intent.putExtra(XrayController.EXTRA_MESSAGE, message)
        sendBroadcast(intent)
    }

    // Другое VPN-приложение или пользователь в настройках забрали VPN — это не обрыв.
    override fun onRevoke() {
        shutdown()
        XrayDiagnostics.crumb(this, "VPN отозван системой, остановлено штатно")
        send(XrayController.KIND_DOWN)
        stopSelf()
    }

    override fun onDestroy() {
        // The system may destroy the service without ACTION_STOP; the controller hears DOWN then.
        val wasRunning = LibXray.isRunning()
        shutdown()
        if (wasRunning) send(XrayController.KIND_DOWN)
        super.onDestroy()
    }

    private companion object {
        const val TAG = "XrayVpnService"
        const val TUN_IN = "tun-in"
        const val TUN_ADDRESS = "10.10.0.2"
        const val MTU = 1500
        const val SOCKS_PORT = 10801
        /** Меньше тайм-аута контроллера (14 с). */
        const val BEAT_MS = 5_000L
        val RU_DOMAINS = listOf("geosite:category-ru", "domain:ru", "domain:xn--p1ai")
    }
}
