package com.gallanor.vpn.vpn

import com.gallanor.vpn.data.VlessParams

/** Параметры запуска режима обхода; передаются в [XrayController.start] → интент сервису. */
class XrayStartRequest(
    val params: VlessParams,
    val excludedApps: Set<String>,
    val dnsServers: List<String>,
    val ruDirect: Boolean = false,
)
