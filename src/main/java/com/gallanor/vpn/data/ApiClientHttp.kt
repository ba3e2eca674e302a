package com.gallanor.vpn.data

import android.net.Network
import com.gallanor.vpn.BuildConfig
import java.net.Inet4Address
import java.net.InetAddress
import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.Response

/** Names the app and its version in every API request. */
class ApiClientInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(
        chain.request().newBuilder()
            .header("User-Agent", "HVZE/${BuildConfig.VERSION_NAME} (Android)")
            .build(),
    )
}

/** System resolver with IPv4 addresses first, so a broken IPv6 route does not stall a call. */
class ApiClientDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> =
        Dns.SYSTEM.lookup(hostname).sortedBy { if (it is Inet4Address) 0 else 1 }
}

/** Resolves names through the given network, the way its sockets connect. */
class NetworkDns(private val network: Network) : Dns {
    override fun lookup(hostname: String): List<InetAddress> = network.getAllByName(hostname).toList()
}
