/*
 * Stand-in for libXray, the Xray core library (a gomobile build of the Go core) that the real app
 * ships as native code. It is not served to this build and its core only runs on a device, so this
 * plain object keeps just the calls XrayVpnService makes: it reads the JSON config, refuses one
 * without the `tun-in` inbound or a vless outbound (the message becomes the service's error),
 * writes a start line to the configured error log and remembers that it runs. It moves no
 * traffic and opens none of the config's SOCKS ports.
 */
package libXray

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object LibXray {
    /** Config of the running core, null while stopped; tests read it to see what was started. */
    @Volatile
    var runningConfig: String? = null
        private set

    fun isRunning(): Boolean = runningConfig != null

    /** Starts the core with [configJson] on the TUN [tunFd]; a config the core refuses throws. */
    @Synchronized
    fun start(configJson: String, tunFd: Int) {
        val config = JSONObject(configJson)
        val inbounds = config.optJSONArray("inbounds") ?: JSONArray()
        val outbounds = config.optJSONArray("outbounds") ?: JSONArray()
        require((0 until inbounds.length()).any { inbounds.getJSONObject(it).optString("tag") == "tun-in" }) {
            "в конфиге ядра нет входа tun-in"
        }
        require((0 until outbounds.length()).any { outbounds.getJSONObject(it).optString("protocol") == "vless" }) {
            "в конфиге ядра нет выхода vless"
        }
        val errorLog = config.optJSONObject("log")?.optString("error").orEmpty()
        if (errorLog.isNotEmpty()) {
            val time = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US).format(Date())
            File(errorLog).appendText("$time [Warning] core: Xray stand-in started on tun fd $tunFd\n")
        }
        runningConfig = configJson
    }

    @Synchronized
    fun stop() {
        runningConfig = null
    }
}
