/*
 * Fetches the update APK over HTTP into cache/updates, hashing it while it streams, then writes it
 * into a PackageInstaller session and commits it. download blocks, so it belongs off the main
 * thread, and its returned file is what install takes. canInstall and
 * openInstallPermissionSettings cover the user's permission to install from this app. Install
 * results come back as broadcasts to a receiver registered by each install call.
 */
package com.gallanor.vpn.data

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads the published APK (next to `/downloads/version.json`) into the cache and hands it to
 * the system installer.
 */
class AppUpdater(private val context: Context) {
    /**
     * Every download uses one fixed file name here, and the output stream truncates it, so a new
     * download replaces the previous one.
     */
    private val dir = File(context.cacheDir, "updates")

    /** Removes downloads left from earlier updates. */
    fun cleanup() {
        // Does nothing when the directory is missing; download recreates it with mkdirs.
        dir.deleteRecursively()
    }

    /**
     * When false, openInstallPermissionSettings opens the system switch for this package.
     */
    fun canInstall(): Boolean = context.packageManager.canRequestPackageInstalls()

    fun openInstallPermissionSettings() {
        // NEW_TASK is required because context need not be an Activity.
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /**
     * Blocking. Reports progress in percent; a file whose SHA-256 differs from [sha256] is deleted
     * and refused.
     */
    fun download(baseUrl: String, sha256: String?, onProgress: (Int) -> Unit): File {
        // A new client per download; a read that stalls longer than 30 s fails the call.
        val client = OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build()
        val request = Request.Builder().url("$baseUrl/downloads/$APK_NAME").build()
        dir.mkdirs()
        val file = File(dir, APK_NAME)
        val digest = MessageDigest.getInstance("SHA-256")
        client.newCall(request).execute().use { response ->
            val body = response.body
            // This fails before the file is opened, so an existing file is left untouched.
            if (!response.isSuccessful || body == null) throw IOException("HTTP ${response.code}")
            // This is -1 when the server sends no length; then no progress is reported at all.
            val total = body.contentLength()
            var done = 0L
            file.outputStream().use { out ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        done += read
                        // Multiplying before dividing keeps whole percents, and Long avoids
                        // overflow. For example, 32 MiB done of 64 MiB gives 50.
                        if (total > 0) onProgress((done * 100 / total).toInt())
                    }
                }
            }
        }
        // Lowercase hex of the 32-byte hash, 64 characters.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        // A null expected hash skips the check.
        if (sha256 != null && !actual.equals(sha256, ignoreCase = true)) {
            file.delete()
            throw IOException("Контрольная сумма обновления не совпала")
        }
        return file
    }

    /**
     * Starts the system installation of [file] through a PackageInstaller session; the system's
     * confirmation screen is opened when the session asks for the user.
     */
    fun install(file: File) {
        ContextCompat.registerReceiver(context, object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                // A pending user action keeps the receiver registered for the next status; any
                // other status, success or failure, unregisters it.
                if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) return ctx.unregisterReceiver(this)
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }, IntentFilter(ACTION_INSTALLED), ContextCompat.RECEIVER_NOT_EXPORTED)
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            session.openWrite(APK_NAME, 0, file.length()).use { out ->
                file.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            // The session id as request code keeps concurrent sessions' PendingIntents apart.
            // MUTABLE lets the installer add its status extras, and setPackage matches the
            // not-exported receiver.
            val status = PendingIntent.getBroadcast(
                context, sessionId, Intent(ACTION_INSTALLED).setPackage(context.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            // commit returns at once; the outcome arrives at the receiver above.
            session.commit(status.intentSender)
        }
    }

    private companion object {
        const val APK_NAME = "hvze.apk"
        /**
         * The PendingIntent and the receiver filter must use this same action.
         */
        const val ACTION_INSTALLED = "com.gallanor.vpn.UPDATE_INSTALLED"
    }
}
