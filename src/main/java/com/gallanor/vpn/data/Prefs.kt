/*
 * Stores registration, tunnel settings and queued data in EncryptedSharedPreferences, one key per
 * property. Simple values map straight onto getString, getBoolean, getLong or getStringSet with a
 * fallback default. Structured values (tunnel, VLESS, TURN, pending access) are kept as JSON
 * strings and parsed on each read. Each setter commits with apply(), so the change is visible to
 * the next read at once and is written to disk in the background. PendingLogQueue reads and
 * rewrites pendingLogs under its own lock; no locking happens here.
 */
package com.gallanor.vpn.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONObject

/**
 * Локальное хранилище через Jetpack Security: EncryptedSharedPreferences (AES-256 GCM,
 * ключ в Android Keystore). Здесь — токен устройства, приватный ключ,
 * URL сервера, имя пользователя и параметры туннеля.
 */
class Prefs(context: Context) {

    /**
     * Stored key names; renaming one leaves values saved under the old name unreadable through
     * these properties.
     */
    companion object {
        private const val KEY_SERVER_URL = "server_base_url"
        private const val KEY_DEVICE_TOKEN = "device_token"
        private const val KEY_PRIVATE_KEY = "private_key"
        private const val KEY_DEVICE_NAME = "device_name"
        private const val KEY_USERNAME = "username"
        private const val KEY_AD_BLOCK = "ad_block_enabled"
        private const val KEY_EXCLUDED_APPS = "excluded_apps"
        private const val KEY_VPN_WANTED = "vpn_wanted"
        private const val KEY_TUNNEL_PARAMS = "tunnel_params"
        private const val KEY_ACCESS_DISABLED = "access_disabled"
        private const val KEY_CONNECTION_MODE = "connection_mode"
        private const val KEY_AUTO_VLESS_UNTIL = "auto_vless_until"
        private const val KEY_RU_DIRECT = "ru_direct"
        private const val KEY_VLESS_PARAMS = "vless_params"
        private const val KEY_TURN_PARAMS = "turn_params"
        private const val KEY_NOTIFICATIONS_ASKED = "notifications_asked"
        private const val KEY_PENDING_LOGS = "pending_logs"
        private const val KEY_PENDING_ACCESS = "pending_access"
    }

    /**
     * The master key lives in Android Keystore and is built on every construction; the same scheme
     * must be used each time so the existing encrypted file stays readable.
     */
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Key names are encrypted with AES256_SIV, which is deterministic, so the same plain key
     * always maps to the same stored entry; values use AES256_GCM.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "gallanor_vpn_secure",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    // Сохранённый http:// адрес заменяется на адрес сервера по умолчанию.
    var serverBaseUrl: String?
        get() = prefs.getString(KEY_SERVER_URL, null)?.let { url ->
            if (url.startsWith("http://")) "https://vpn-server.example" else url
        }
        set(v) = prefs.edit().putString(KEY_SERVER_URL, v).apply()

    var deviceToken: String?
        get() = prefs.getString(KEY_DEVICE_TOKEN, null)
        set(v) = prefs.edit().putString(KEY_DEVICE_TOKEN, v).apply()

    var privateKeyBase64: String?
        get() = prefs.getString(KEY_PRIVATE_KEY, null)
        set(v) = prefs.edit().putString(KEY_PRIVATE_KEY, v).apply()

    var deviceName: String?
        get() = prefs.getString(KEY_DEVICE_NAME, null)
        set(v) = prefs.edit().putString(KEY_DEVICE_NAME, v).apply()

    var username: String?
        get() = prefs.getString(KEY_USERNAME, null)
        set(v) = prefs.edit().putString(KEY_USERNAME, v).apply()

    // По умолчанию блокировка рекламы выключена.
    var adBlockEnabled: Boolean
        get() = prefs.getBoolean(KEY_AD_BLOCK, false)
        set(v) = prefs.edit().putBoolean(KEY_AD_BLOCK, v).apply()

    /**
     * getStringSet has a nullable return type, so the elvis turns a missing set into an empty one.
     */
    var excludedApps: Set<String>
        get() = prefs.getStringSet(KEY_EXCLUDED_APPS, emptySet()) ?: emptySet()
        set(v) = prefs.edit().putStringSet(KEY_EXCLUDED_APPS, v).apply()

    var vpnWanted: Boolean
        get() = prefs.getBoolean(KEY_VPN_WANTED, false)
        set(v) = prefs.edit().putBoolean(KEY_VPN_WANTED, v).apply()

    var tunnelParams: TunnelParams?
        get() = prefs.getString(KEY_TUNNEL_PARAMS, null)?.let { tunnelParamsFromJson(it) }
        set(v) = prefs.edit().putString(KEY_TUNNEL_PARAMS, v?.toJson()).apply()

    var accessDisabled: Boolean
        get() = prefs.getBoolean(KEY_ACCESS_DISABLED, false)
        set(v) = prefs.edit().putBoolean(KEY_ACCESS_DISABLED, v).apply()

    /**
     * Reads as "auto" until a mode is written.
     */
    var connectionMode: String
        get() = prefs.getString(KEY_CONNECTION_MODE, "auto") ?: "auto"
        set(v) = prefs.edit().putString(KEY_CONNECTION_MODE, v).apply()

    /**
     * Reads as 0 until a value is written.
     */
    var autoVlessUntil: Long
        get() = prefs.getLong(KEY_AUTO_VLESS_UNTIL, 0L)
        set(v) = prefs.edit().putLong(KEY_AUTO_VLESS_UNTIL, v).apply()

    var ruDirect: Boolean
        get() = prefs.getBoolean(KEY_RU_DIRECT, false)
        set(v) = prefs.edit().putBoolean(KEY_RU_DIRECT, v).apply()

    // VLESS-параметры.
    var vlessParams: VlessParams?
        get() = prefs.getString(KEY_VLESS_PARAMS, null)?.let { vlessParamsFromJson(it) }
        set(v) = prefs.edit().putString(KEY_VLESS_PARAMS, v?.toJson()).apply()

    // TURN-параметры.
    var turnParams: TurnParams?
        get() = prefs.getString(KEY_TURN_PARAMS, null)?.let { turnParamsFromJson(it) }
        set(v) = prefs.edit().putString(KEY_TURN_PARAMS, v?.toJson()).apply()

    // true после первого запроса разрешений на уведомления
    var notificationsAsked: Boolean
        get() = prefs.getBoolean(KEY_NOTIFICATIONS_ASKED, false)
        set(v) = prefs.edit().putBoolean(KEY_NOTIFICATIONS_ASKED, v).apply()

    /** Сырой JSON-массив ожидающих логов: [{level,source,message,occurredAt}, ...] */
    var pendingLogs: String?
        get() = prefs.getString(KEY_PENDING_LOGS, null)
        set(v) = prefs.edit().putString(KEY_PENDING_LOGS, v).apply()

    /**
     * Незавершённая активация, хранится как JSON; при ошибке разбора — null.
     */
    var pendingAccess: PendingAccess?
        get() = prefs.getString(KEY_PENDING_ACCESS, null)?.let { pendingAccessFromJson(it) }
        set(v) = prefs.edit().putString(KEY_PENDING_ACCESS, v?.toJson()).apply()

    fun isRegistered(): Boolean =
        !deviceToken.isNullOrBlank() && !privateKeyBase64.isNullOrBlank() && !serverBaseUrl.isNullOrBlank()

    /**
     * Wipes every key, including registration, pending logs and pending access, so isRegistered()
     * then returns false.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }
}

// JSON для хранения pending-активации (PendingAccess) в зашифрованных prefs.
private fun PendingAccess.toJson(): String = JSONObject().apply {
    // Ticket fields are flattened into the top-level object, and the private key is written as
    // "privateKey"; pendingAccessFromJson reads the same names, so a key renamed here must be
    // renamed there too.
    put("serverBaseUrl", serverBaseUrl)
    put("id", ticket.id)
    put("secret", ticket.secret)
    put("expiresAt", ticket.expiresAt)
    put("username", username)
    put("privateKey", privateKeyBase64)
    put("deviceName", deviceName)
}.toString()

/**
 * Any missing key or wrong type throws inside runCatching and yields null. For example, stored
 * JSON without "deviceName" makes the pendingAccess getter return null instead of crashing.
 */
private fun pendingAccessFromJson(text: String): PendingAccess? = runCatching {
    val o = JSONObject(text)
    PendingAccess(
        serverBaseUrl = o.getString("serverBaseUrl"),
        ticket = AccessTicket(
            id = o.getLong("id"),
            secret = o.getString("secret"),
            expiresAt = o.getLong("expiresAt"),
        ),
        username = o.getString("username"),
        privateKeyBase64 = o.getString("privateKey"),
        deviceName = o.getString("deviceName"),
    )
}.getOrNull()
