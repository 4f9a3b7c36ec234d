/*
 * Rate-limits warnings per key: a message is logged only if throttleIntervalMs has passed since
 * the last logged message with the same key.
 */
package com.meta.horizon.media

import android.os.SystemClock
import android.util.Log

internal class ThrottledLogger(
    private val tag: String,
    private val throttleIntervalMs: Long = 1000L
) {
    private val lastLogTimes = mutableMapOf<String, Long>()
    
    fun warn(key: String, message: String) {
        val currentTime = SystemClock.elapsedRealtime()
        val lastLogTime = lastLogTimes[key] ?: 0L
        // Example with the default 1000 ms: a warning logged at 5000 suppresses a call at 5800,
        // and a call at 6000 logs. Suppressed calls leave the stored time unchanged.
        if (currentTime - lastLogTime >= throttleIntervalMs) {
            Log.w(tag, message)
            lastLogTimes[key] = currentTime
        }
    }
}
