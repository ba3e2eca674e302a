package com.gallanor.vpn.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

private const val MAX_PENDING_LOGS = 50

/**
 * Очередь логов, которые не удалось отправить (например, сеть упала посреди send).
 */
class PendingLogQueue(private val prefs: Prefs) {

    private val mutex = sharedMutex

    suspend fun enqueue(level: String, source: String, message: String, occurredAt: Long) {
        mutex.withLock {
            val arr = readAll()
            val obj = JSONObject().apply {
                put("level", level)
                put("source", source)
                put("message", message)
                put("occurredAt", occurredAt)
            }
            arr.put(obj)
            // MAX_PENDING_LOGS: trim oldest
            val trimmed = if (arr.length() > MAX_PENDING_LOGS) {
                val out = JSONArray()
                // With 51 entries after the put, this copies indices 1 to 50, so only the oldest
                // entry is dropped and the newest 50 are kept in order.
                for (i in (arr.length() - MAX_PENDING_LOGS) until arr.length()) {
                    out.put(arr.get(i))
                }
                out
            } else arr
            prefs.pendingLogs = trimmed.toString()
        }
    }

    /**
     * Пытается отправить все pending логи по порядку. Отправленные удаляет из очереди,
     * на первой неудаче останавливается — остаток будет повторён при следующем flush.
     */
    suspend fun flush(send: suspend (level: String, source: String, message: String, occurredAt: Long) -> Boolean) {
        mutex.withLock {
            val arr = readAll()
            if (arr.length() == 0) return
            var sentCount = 0
            // Sending is strictly in order and stops at the first false, so later entries are
            // never sent ahead of an earlier failed one. A missing field throws out of withLock
            // and nothing is removed.
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val level = obj.getString("level")
                val source = obj.getString("source")
                val message = obj.getString("message")
                val occurredAt = obj.getLong("occurredAt")
                if (send(level, source, message, occurredAt)) {
                    sentCount++
                } else {
                    break
                }
            }
            // Nothing was sent, so the stored value is left untouched.
            if (sentCount == 0) return
            // Оставляем только то, что не отправили
            val remaining = JSONArray()
            for (i in sentCount until arr.length()) {
                remaining.put(arr.get(i))
            }
            // A fully drained queue stores null, which readAll turns into an empty array.
            prefs.pendingLogs = if (remaining.length() == 0) null else remaining.toString()
        }
    }

    private fun readAll(): JSONArray {
        val raw = prefs.pendingLogs ?: return JSONArray()
        // Unparseable stored text counts as empty, and the next enqueue overwrites it.
        return runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
    }

    private companion object {
        // Общий mutex между всеми экземплярами, чтобы enqueue() / flush()
        // не устроили гонку при read-modify-write в Prefs.
        val sharedMutex = Mutex()
    }
}
