package com.gallanor.vpn.data

/**
 * Результат redeem: токен устройства, имя пользователя и параметры туннеля.
 */
data class RedeemResult(
    val deviceToken: String,
    val username: String,
    val tunnel: TunnelParams,
)
