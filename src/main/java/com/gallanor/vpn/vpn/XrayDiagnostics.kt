/*
 * Collects crash and runtime diagnostics for the app process and the ":xray" core process, and
 * sends them to the server as log events. At startup, init or initXrayProcess points native stderr
 * at a file in filesDir and uploads the previous run's tail if it holds crash markers. It also
 * installs a Java crash handler that writes last-crash.txt and reports breadcrumbs and the reasons
 * past processes ended. While running, crumb appends lines that reportCrumbs later uploads and
 * deletes, and reportRunning probes endpoints, summarizes the core's logs and runs speed tests on
 * a background thread. Every report ends in upload, which needs a device token and a server base
 * URL.
 */
package com.gallanor.vpn.vpn

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.system.Os
import android.system.OsConstants
import android.util.Log
import com.gallanor.vpn.data.ApiClient
import com.gallanor.vpn.data.Prefs
import com.gallanor.vpn.data.VlessParams
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

object XrayDiagnostics {
    private const val TAG = "XrayDiagnostics"
    private const val STDERR_FILE = "native-stderr.log"
    private const val XRAY_STDERR_FILE = "native-stderr-xray.log"
    private const val ACCESS_FILE = "xray-access.log"
    private const val ERROR_FILE = "xray-error.log"
    private const val CRUMB_FILE = "diag-crumbs.txt"
    /**
     * Internal so other code can write it into a crumb; reportCrumbs calls a run clean only when
     * the last crumb line contains it.
     */
    internal const val CLEAN_STOP = "остановлено штатно"
    /**
     * Cap on uploaded text; upload keeps the last 1900 chars of every message.
     */
    private const val MAX_MESSAGE = 1900
    /**
     * Any match, such as "goroutine 17" or "SIGSEGV", marks a stderr tail as a crashed run.
     */
    private val CRASH_MARKERS = Regex("panic|fatal error|SIGSEGV|SIGABRT|goroutine \\d+")
    /**
     * Keeps the redirect stream referenced for the life of the process; a second redirect in the
     * same process replaces it.
     */
    private var stderrStream: FileOutputStream? = null

    fun accessLog(context: Context): File = File(context.cacheDir, ACCESS_FILE)

    fun errorLog(context: Context): File = File(context.cacheDir, ERROR_FILE)

    // Текущий процесс — процесс ядра (:xray).
    fun isXrayProcess(): Boolean {
        return runCatching {
            // cmdline is NUL-separated with a trailing NUL, so trimming leaves e.g. "pkg:xray";
            // any read error gives false.
            File("/proc/self/cmdline").readText().trim('\u0000').endsWith(":xray")
        }.getOrDefault(false)
    }

    // Процесс ядра: отдельный stderr-файл и обработчик Java-крашей
    // без отправки прошлого отчёта.
    fun initXrayProcess(app: Application, prefs: Prefs) {
        // A separate file keeps the two processes from truncating each other's stderr log;
        // reportLast = false leaves last-crash.txt for the app process to upload, since both
        // processes share filesDir.
        redirectStderrAndReport(app, prefs, XRAY_STDERR_FILE)
        installJavaCrashHandler(app, prefs, reportLast = false)
    }

    // Журнал событий и причины прошлых завершений процесса.
    fun reportAbnormal(app: Application, prefs: Prefs) {
        // Unlike init, leaves stderr and the crash handler untouched.
        reportCrumbs(app, prefs)
        reportPreviousExits(app, prefs)
    }

    // Старт процесса приложения. stderr перенаправляется в файл: нативный краш
    // пишет бэктрейс в дескриптор 2, и при следующем старте он уходит на сервер.
    fun init(app: Application, prefs: Prefs) {
        // Order: stderr first, then crumbs, then the pending Java crash, then exit reasons; each
        // step catches its own failures.
        redirectStderrAndReport(app, prefs, STDERR_FILE)
        reportCrumbs(app, prefs)
        installJavaCrashHandler(app, prefs, reportLast = true)
        reportPreviousExits(app, prefs)
    }

    private fun redirectStderrAndReport(app: Application, prefs: Prefs, fileName: String) {
        val stderr = File(app.filesDir, fileName)
        // The old tail (last 6000 chars) must be read before FileOutputStream with append=false
        // truncates the file below; any read error drops the report.
        val previous = try {
            if (stderr.exists() && stderr.length() > 0) {
                tail(stderr, 6000)
            } else {
                null
            }
        } catch (_: Throwable) {
            null
        }
        runCatching {
            val stream = FileOutputStream(stderr, false)
            // dup2 makes descriptor 2 refer to the file, so native writes to stderr land there; on
            // failure stderr stays as it was and only a warning is logged.
            Os.dup2(stream.fd, OsConstants.STDERR_FILENO)
            stderrStream = stream
        }.onFailure {
            Log.w(TAG, "Не удалось перенаправить stderr", it)
        }
        // A tail without crash markers is discarded, as the file was already truncated above.
        if (previous != null && CRASH_MARKERS.containsMatchIn(previous)) {
            upload(prefs, "error", "xray-native", "Прошлый запуск закончился аварийно:\n$previous")
        }
    }

    // Журнал событий для диагностики; пишется из разных потоков,
    // поэтому @Synchronized.
    @Synchronized
    fun crumb(context: Context, text: String) {
        runCatching {
            val file = File(context.filesDir, CRUMB_FILE)
            // Prefix is day of month plus time with millis, e.g. "07 14:03:22.123 text".
            val line = SimpleDateFormat("dd HH:mm:ss.SSS", Locale.US).format(Date()) +
                " " + text + "\n"
            file.appendText(line)
            // length() counts bytes; past 12000 the file is rewritten with its last 6000
            // characters, so it stays near 6000–12000.
            if (file.length() > 12_000) {
                // Подрезка: оставляем последние 6000 символов.
                file.writeText(file.readText().takeLast(6000))
            }
        }
    }

    private fun reportCrumbs(app: Application, prefs: Prefs) {
        runCatching {
            val file = File(app.filesDir, CRUMB_FILE)
            // The lambda is inline, so this return leaves reportCrumbs itself.
            if (!file.exists()) return
            val content = file.readText().trim()
            // Deleted before uploading, so each crumb log is reported once even if the upload
            // fails.
            file.delete()
            if (content.isEmpty()) return
            // Any ending without CLEAN_STOP, e.g. a process killed mid-session, is sent as an
            // error with the last 1500 chars.
            val clean = content.lines().last().contains(CLEAN_STOP)
            upload(
                prefs,
                if (clean) "info" else "error",
                "xray-crumbs",
                (if (clean) "штатно:\n" else "ОБОРВАЛОСЬ:\n") + content.takeLast(1500),
            )
            if (!clean) {
                // При обрыве добавляем отфильтрованный хвост logcat.
                val log = logcatTail()
                if (log.isNotBlank()) {
                    upload(prefs, "error", "app-logcat", log.takeLast(MAX_MESSAGE))
                }
            }
        }
    }

    private fun logcatTail(): String = runCatching {
        // -d dumps and exits, -t 2000 limits to the newest 2000 lines, and stderr is merged into
        // the same stream.
        val process = ProcessBuilder("logcat", "-d", "-v", "time", "-t", "2000")
            .redirectErrorStream(true)
            .start()
        val lines = process.inputStream.bufferedReader().readLines()
        process.destroy()
        val pattern = Regex(
            "fatal|fdsan|signal|SIG[A-Z]+|AndroidRuntime|backtrace|lowmemory|" +
                "OutOfMemory|runtime:|panic|XrayVpnService|VpnService|libXray|Killing|died",
            RegexOption.IGNORE_CASE,
        )
        // At most 22 matching lines of up to 190 chars each; any failure yields an empty string,
        // which the caller skips.
        lines.filter { pattern.containsMatchIn(it) }
            .takeLast(22)
            .joinToString("\n") { it.take(190) }
    }.getOrDefault("")

    // Java-краш: записываем стек в файл и передаём исключение прежнему
    // обработчику; при следующем старте файл отправляется на сервер.
    private fun installJavaCrashHandler(app: Application, prefs: Prefs, reportLast: Boolean) {
        // filesDir is shared by both processes, so a crash written by the core process is uploaded
        // by the next app-process init.
        val crash = File(app.filesDir, "last-crash.txt")
        runCatching {
            // The file is deleted once the upload thread is started, so each crash is sent once.
            if (reportLast && crash.exists()) {
                upload(prefs, "error", "app-crash", crash.readText().take(MAX_MESSAGE))
                crash.delete()
            }
        }
        // Captured before replacing, so the exception still reaches whatever handled it before; a
        // write failure never blocks that hand-off.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                crash.writeText(
                    "поток ${thread.name}\n" + Log.getStackTraceString(error),
                )
            }
            previous?.uncaughtException(thread, error)
        }
    }

    // Причины прошлых завершений процесса (API 30+), ещё не отправленные.
    private fun reportPreviousExits(app: Application, prefs: Prefs) {
        // getHistoricalProcessExitReasons exists only from API 30 (R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        runCatching {
            val store = app.getSharedPreferences("diag", Context.MODE_PRIVATE)
            // Timestamp of the newest exit already reported; 0 on first run lets every returned
            // record through.
            val lastSeen = store.getLong("last_exit_ts", 0L)
            val am = app.getSystemService(ActivityManager::class.java)
            // pid 0 asks for all processes of the package, at most the 8 most recent records.
            val exits = am.getHistoricalProcessExitReasons(app.packageName, 0, 8)
                .filter { it.timestamp > lastSeen }
            if (exits.isEmpty()) return
            // Saved before uploading, so a later start never resends these even if an upload
            // fails.
            store.edit().putLong("last_exit_ts", exits.maxOf { it.timestamp }).apply()
            for (exit in exits) {
                // Reasons outside this list are skipped by continue and send nothing.
                val reason = when (exit.reason) {
                    ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY (не хватило памяти)"
                    ApplicationExitInfo.REASON_ANR -> "ANR (приложение зависло)"
                    ApplicationExitInfo.REASON_CRASH -> "CRASH (исключение Java)"
                    ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE (падение нативного кода)"
                    ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED (убит сигналом)"
                    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
                    ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
                    ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
                    else -> continue
                }
                // Only ANR and native-crash records are read for a trace stream; its first 900
                // chars are appended.
                val trace = if (exit.reason == ApplicationExitInfo.REASON_ANR ||
                    exit.reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                ) {
                    runCatching {
                        exit.traceInputStream?.bufferedReader()?.use { it.readText().take(900) }
                    }.getOrNull().orEmpty()
                } else {
                    ""
                }
                // rss is in kB, so 262144 becomes 256 MB.
                upload(
                    prefs, "error", "app-exit",
                    "$reason · процесс ${exit.processName} · rss ${exit.rss / 1024} МБ · " +
                        "${Date(exit.timestamp)} · ${exit.description ?: ""}\n$trace",
                )
            }
        }.onFailure { Log.w(TAG, "Не удалось прочитать причины закрытия", it) }
    }

    // Проба TCP-соединения к каждому адресу сервера и ретрансляторов.
    internal fun probeEndpoints(params: VlessParams?): String {
        params ?: return ""
        // Each relay is probed on its own port and also on 443 when different; distinct drops
        // repeats, e.g. a relay equal to the main server.
        val endpoints = buildList {
            add(params.host to params.port)
            params.relays.forEach {
                add(it.host to it.port)
                if (it.port != 443) add(it.host to 443)
            }
        }.distinct()
        return endpoints.joinToString("\n") { (host, port) ->
            val start = System.currentTimeMillis()
            val error = runCatching {
                // 3-second connect timeout; the socket is closed right after connecting, giving
                // lines like "host:443 соединился за 42 мс".
                Socket().use { it.connect(InetSocketAddress(host, port), 3000) }
            }.exceptionOrNull()
            val ms = System.currentTimeMillis() - start
            val result = if (error == null) {
                "соединился за ${ms} мс"
            } else {
                "НЕ соединился (${error.javaClass.simpleName}, ${ms} мс)"
            }
            "$host:$port $result"
        }
    }

    // Сброс логов ядра перед новым запуском, чтобы stageSummary читал
    // только свежие строки.
    fun resetLogs(context: Context) {
        runCatching { accessLog(context).delete() }
        runCatching { errorLog(context).delete() }
    }

    fun reportRunning(context: Context, prefs: Prefs, running: Boolean, params: VlessParams?) {
        // A new thread, because probes, file reads and speed tests all block.
        thread(name = "xray-diag") {
            val endpoints = runCatching { probeEndpoints(params) }.getOrDefault("")
            upload(
                prefs,
                "info",
                "xray-run",
                "ядро " + (if (running) "работает" else "НЕ работает") +
                    "\n${processStats()}" +
                    "\n--- доступность:\n$endpoints" +
                    "\n--- этапы:\n${stageSummary(context)}",
            )
            if (running && params != null) {
                // Замеры идут через локальный SOCKS ядра. Только первые два отчёта.
                if (speedReports.getAndIncrement() < 2) {
                    val result = runCatching { speedTest(params) }
                        .getOrElse { "ошибка: ${it.message}" }
                    upload(prefs, "info", "xray-speed", result)
                }
            }
        }
    }

    /**
     * Shared across calls and threads.
     */
    private val speedReports = AtomicInteger()

    // Для каждого адреса свой SOCKS-порт ядра, начиная с 10801.
    internal fun speedTest(params: VlessParams): String {
        val names = listOf("основной ${params.host}:${params.port}") +
            params.relays.map { "ретранслятор ${it.host}:${it.port}" }
        return names.indices.joinToString("\n") { i ->
            val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", i + 10801))
            // Small-response probe with 8 s timeouts; the download probe asks for 3000000 bytes
            // with 15 s timeouts.
            val latency = measure(proxy, "https://www.gstatic.com/generate_204", 8000)
            val download = measure(proxy, "https://speed.cloudflare.com/__down?bytes=3000000", 15000)
            "${names[i]}: ответ $latency; 3 МБ $download"
        }
    }

    internal fun measure(proxy: Proxy, url: String, timeoutMs: Int): String {
        val start = System.currentTimeMillis()
        return try {
            val connection = URL(url).openConnection(proxy) as HttpURLConnection
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            var firstByte = -1L
            var total = 0L
            connection.inputStream.use { stream ->
                val buffer = ByteArray(32768)
                while (true) {
                    val read = stream.read(buffer)
                    // Set after the first read returns, counted from before openConnection, so it
                    // includes connecting and the request; for an empty body it equals the time to
                    // EOF.
                    if (firstByte < 0) firstByte = System.currentTimeMillis() - start
                    if (read < 0) break
                    total += read
                }
            }
            // Floor of 1 ms keeps the division below from dividing by zero.
            val elapsed = (System.currentTimeMillis() - start).coerceAtLeast(1L)
            // Read after the body, when the response is already known.
            val code = connection.responseCode
            // Shown only above 100000 bytes: bytes·8/1000/ms gives Mbit/s, e.g. 3000000 bytes in
            // 4000 ms → 6.0 Мбит/с.
            val speed = if (total > 100_000) {
                ", " + "%.1f".format(total * 8.0 / 1000 / elapsed) + " Мбит/с"
            } else {
                ""
            }
            "$code первый байт $firstByte мс, всего $elapsed мс$speed"
        } catch (e: Exception) {
            "НЕТ (${e.javaClass.simpleName}, ${System.currentTimeMillis() - start} мс)"
        }
    }

    internal fun processStats(): String = runCatching {
        val lines = File("/proc/self/status").readLines()
        // Takes the first line with that prefix, e.g. "VmRSS:  123456 kB" → "123456 kB"; absent
        // fields show "?".
        fun field(name: String): String =
            lines.firstOrNull { it.startsWith(name) }?.substringAfter(":")?.trim() ?: "?"
        "RSS ${field("VmRSS")}, потоков ${field("Threads")}"
    }.getOrDefault("")

    internal fun stageSummary(context: Context): String = runCatching {
        // Only the last 400000 chars are scanned; as resetLogs deletes the file before each start,
        // counts cover the current run.
        val text = errorLog(context).takeIf { it.exists() }?.readText()?.takeLast(400_000) ?: ""
        val lines = text.lines()
        val dialing = lines.count { it.contains("dialing TCP") }
        val tunneling = lines.count { it.contains("tunneling request") }
        val dead = lines.count { it.contains("is dead") }
        val problems = lines
            .filter {
                Regex(
                    "fail|error|timeout|refused|reset|reject|panic|unreachable|closed",
                    RegexOption.IGNORE_CASE,
                ).containsMatchIn(it)
            }
            .filterNot { it.contains("UDP/443") }
            .map {
                // Без времени, номеров сессий и адресов — чтобы одинаковые ошибки сгруппировались.
                it.replace(Regex("^\\S+ \\S+ "), "")
                    .replace(Regex("\\[\\d+\\] "), "")
                    .replace(Regex("\\d+\\.\\d+\\.\\d+\\.\\d+(:\\d+)?"), "IP")
                    .take(150)
            }
            .groupingBy { it }
            .eachCount()
            .entries
            .sortedByDescending { it.value }
            .take(5)
            .joinToString("\n") { "${it.value}× ${it.key}" }
        "начато соединений: $dialing, дошло до сервера (tunneling): $tunneling, проверок «dead»: $dead\n" +
            flowSummary(context) + "\n" + problems
    }.getOrDefault("")

    private fun flowSummary(context: Context): String = runCatching {
        // A missing access log makes flowSummary return an empty string.
        val text = accessLog(context).takeIf { it.exists() }?.readText()?.takeLast(400_000) ?: return ""
        // Groups: protocol, destination with port, and the bracketed route text, e.g. "accepted
        // tcp:host:443 [tun-in >> proxy]".
        val accepted = Regex("accepted (tcp|udp):(\\S+) \\[([^\\]]+)\\]")
        val flows = text.lines()
            .mapNotNull { accepted.find(it) }
            .filter { it.groupValues[3].startsWith("tun-in") }
        if (flows.isEmpty()) return "потоков из TUN (от приложений): 0"
        val tcp = flows.count { it.groupValues[1] == "tcp" }
        // DNS is UDP to port 53; other UDP is the remainder.
        val dns = flows.count { it.groupValues[1] == "udp" && it.groupValues[2].endsWith(":53") }
        val otherUdp = flows.size - tcp - dns
        val ports = flows
            .filter { it.groupValues[1] == "tcp" }
            .groupingBy { it.groupValues[2].substringAfterLast(":") }
            .eachCount()
            .entries
            .sortedByDescending { it.value }
            .take(4)
            .joinToString(", ") { ":${it.key}×${it.value}" }
        val routes = flows
            .groupingBy { it.groupValues[3].substringAfter("tun-in").trim(' ', '>', '-') }
            .eachCount()
            .entries
            .sortedByDescending { it.value }
            .take(4)
            .joinToString(", ") { "${it.key}×${it.value}" }
        "потоков из TUN: ${flows.size} (TCP $tcp, DNS $dns, прочий UDP $otherUdp); " +
            "порты TCP: $ports; маршруты: $routes"
    }.getOrDefault("")

    fun reportFailure(prefs: Prefs, message: String) {
        upload(prefs, "error", "xray-start", message)
    }

    internal fun upload(prefs: Prefs, level: String, source: String, message: String) {
        // Without a token or base URL nothing is sent and nothing is logged.
        val token = prefs.deviceToken ?: return
        val base = prefs.serverBaseUrl ?: return
        // Each upload gets its own thread and ApiClient, so uploads have no fixed order.
        thread(name = "xray-diag-upload") {
            runCatching {
                ApiClient(base).logEvent(token, level, source, message.takeLast(MAX_MESSAGE))
            }.onFailure { Log.w(TAG, "Не удалось отправить отчёт", it) }
        }
    }

    @Throws(IOException::class)
    private fun tail(file: File, chars: Int): String {
        // Text no longer than chars comes back whole.
        if (!file.exists()) return ""
        val text = file.readText()
        return if (text.length > chars) text.takeLast(chars) else text
    }
}
