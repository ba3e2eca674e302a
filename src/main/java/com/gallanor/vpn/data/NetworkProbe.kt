/*
 * Probes the device's non-VPN networks. It checks whether a validated internet network exists,
 * picks one network to route through, and measures TCP connect latency and HTTP download speed
 * over it. The Network from physicalNetwork fits the network parameter of tcpPing and
 * downloadMbps; when that is null, both use default sockets and name lookup. Failures return false
 * or null instead of throwing.
 */
package com.gallanor.vpn.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Connectivity checks and measurements over the physical (non-VPN) network. */
object NetworkProbe {
    /**
     * True only if some network lacks the VPN transport and has both the internet and validated
     * capabilities; any exception yields false.
     */
    fun hasValidatedPhysicalNetwork(context: Context): Boolean = runCatching {
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return false
        connectivity.allNetworks.any { network ->
            val capabilities = connectivity.getNetworkCapabilities(network) ?: return@any false
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
    }.getOrDefault(false)

    fun physicalNetwork(context: Context): Network? = runCatching {
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val candidates = connectivity.allNetworks.filter { network ->
            val caps = connectivity.getNetworkCapabilities(network) ?: return@filter false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
        // Picks the first validated candidate, otherwise the first unvalidated one; null when
        // nothing qualifies.
        candidates.firstOrNull { connectivity.getNetworkCapabilities(it)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true }
            ?: candidates.firstOrNull()
    }.getOrNull()

    suspend fun tcpPing(host: String?, port: Int, network: Network?, samples: Int = 3): Int? = withContext(Dispatchers.IO) {
        // Best TCP connect time over the given number of samples, in milliseconds.
        (0 until samples).mapNotNull {
            var socket: Socket? = null
            try {
                // Binding the socket and lookup to the network keeps traffic off the VPN; with no
                // network the default route is used.
                val s = network?.socketFactory?.createSocket() ?: Socket()
                socket = s
                val address = network?.getByName(host) ?: InetAddress.getByName(host)
                val started = System.nanoTime()
                // Timing covers only the connect, not name resolution. Failed samples become null
                // and are dropped, so samples of 41, failure and 38 ms give 38; zero samples or
                // all failures give null.
                s.connect(InetSocketAddress(address, port), 2_000)
                (System.nanoTime() - started) / 1_000_000
            } catch (_: Exception) {
                null
            } finally {
                // Closing in finally releases sockets from failed samples too; close errors are
                // ignored.
                runCatching { socket?.close() }
            }
        }.minOrNull()?.toInt()
    }

    suspend fun downloadMbps(baseUrl: String?, deviceToken: String?, network: Network?, bytes: Int = 4_000_000): Double? = withContext(Dispatchers.IO) {
        val client = OkHttpClient.Builder()
            .apply {
                if (network != null) {
                    socketFactory(network.socketFactory)
                    dns(NetworkDns(network))
                }
            }
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()
        val request = Request.Builder()
            .url("$baseUrl/api/device/speed?bytes=$bytes")
            .header("Authorization", "Bearer $deviceToken").build()
        try {
            client.newCall(request).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) return@withContext null
                // The clock starts after headers arrive, so only body transfer is measured.
                val started = System.nanoTime()
                var total = 0L
                val buffer = ByteArray(64 * 1024)
                body.byteStream().use { input -> while (true) { val read = input.read(buffer); if (read < 0) break; total += read } }
                val seconds = (System.nanoTime() - started) / 1_000_000_000.0
                // Megabits per second, e.g. 4,000,000 bytes in 2 s is 32 megabits / 2 = 16.
                if (seconds <= 0.0 || total == 0L) null else (total * 8L / 1_000_000.0) / seconds
            }
        } catch (_: Exception) { null }
    }
}
