/*
 * Accumulates IPC counters per service name and caller package, for both the client side and the
 * server side, and flushes them as StatsLog events about once a minute. Every public record method
 * bumps a counter in one of two concurrent maps, then calls maybeSendStats on the same thread.
 * maybeSendStats lets only one thread per interval win the timestamp swap. That thread snapshots
 * and resets every entry and writes one event per non-null snapshot through
 * VrShellStatsLogWrapper. There is no timer, so counters wait until the first record call after
 * the interval has passed.
 */
package com.lorletix.vrshell.privateipc.telemetry

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

/** Manages telemetry statistics for IPC (Inter-Process Communication) operations. */
object IPCTelemetryStatsMgr {

  // Report every 60 seconds
  private const val REPORT_INTERVAL_MS: Long = 60_000L

  /**
   * Client and server counters live in separate maps, so one service and caller pair can have an
   * entry in each and be reported twice, with different source values.
   */
  private val clientStats = ConcurrentHashMap<IPCStatsKey, IPCStats>()
  private val serverStats = ConcurrentHashMap<IPCStatsKey, IPCStats>()

  /**
   * Starts at the uptime when the object is first initialized, so the first report can come no
   * sooner than a full interval after that.
   */
  private val lastReportUptimeMs = AtomicLong(SystemClock.uptimeMillis())

  private fun maybeSendStats() {
    val nowUptime = SystemClock.uptimeMillis()
    // Last report time, used as the expected value of the compare-and-swap
    val lastReportUptime = lastReportUptimeMs.get()

    // Example: with the last report at 1,000 ms, a time of 60,999 ms gives a gap of 59,999 and
    // returns. At 61,000 ms the gap equals the interval and the send goes ahead. Uptime stops
    // during deep sleep, so the interval counts only awake time.
    if (nowUptime - lastReportUptime < REPORT_INTERVAL_MS) return

    // Optimistic CAS to avoid multi-thread races
    if (lastReportUptimeMs.compareAndSet(lastReportUptime, nowUptime)) {
      // Only the thread whose swap succeeds sends. A racing thread that read the same old value
      // fails the swap and skips, so each interval yields one flush.
      sendStats()
    }
  }

  private fun sendStats() {
    // Send and clear client stats
    clientStats.forEach { (key, stats) ->
      val snap = stats.getAndReset()
      // Entries whose snapshot is null produce no event. The snapshot is read by position, with
      // indexes 0 to 7 mapped in the order of the named arguments below.
      if (snap != null) {
        VrShellStatsLogWrapper.writeIpcEvent(
            serviceName = key.serviceName,
            callerPackage = key.callerPackage,
            source = VrShellStatsLogWrapper.IPC_SOURCE_CLIENT,
            durationMs1m = REPORT_INTERVAL_MS,
            connAttempts = snap[0],
            connSuccess = snap[1],
            connFail = snap[2],
            callAttempts = snap[3],
            ipcCalls = snap[4],
            queued = snap[5],
            maxQueue = snap[6],
            errors = snap[7],
        )
      }
    }

    // Send and clear server stats
    serverStats.forEach { (key, stats) ->
      val snap = stats.getAndReset()
      if (snap != null) {
        VrShellStatsLogWrapper.writeIpcEvent(
            serviceName = key.serviceName,
            callerPackage = key.callerPackage,
            source = VrShellStatsLogWrapper.IPC_SOURCE_SERVER,
            durationMs1m = REPORT_INTERVAL_MS,
            connAttempts = snap[0],
            connSuccess = snap[1],
            connFail = snap[2],
            callAttempts = snap[3],
            ipcCalls = snap[4],
            queued = snap[5],
            maxQueue = snap[6],
            errors = snap[7],
        )
      }
    }
  }

  fun recordConnectionAttempt(serviceName: String, callerPackage: String, success: Boolean) {
    val stats = clientStats.computeIfAbsent(IPCStatsKey(serviceName, callerPackage)) { IPCStats() }
    stats.connAttempts.incrementAndGet()
    // Each attempt adds one to connAttempts and one to exactly one of connSuccess or connFail.
    if (success) stats.connSuccess.incrementAndGet() else stats.connFail.incrementAndGet()
    maybeSendStats()
  }

  fun recordCallAttempt(serviceName: String, callerPackage: String) {
    clientStats
        .computeIfAbsent(IPCStatsKey(serviceName, callerPackage)) { IPCStats() }
        .callAttempts
        .incrementAndGet()
    maybeSendStats()
  }

  fun recordIPCCall(serviceName: String, callerPackage: String) {
    clientStats
        .computeIfAbsent(IPCStatsKey(serviceName, callerPackage)) { IPCStats() }
        .ipcCalls
        .incrementAndGet()
    maybeSendStats()
  }

  fun recordQueuedCall(serviceName: String, callerPackage: String, queueDepth: Int) {
    val stats = clientStats.computeIfAbsent(IPCStatsKey(serviceName, callerPackage)) { IPCStats() }
    stats.queued.incrementAndGet()
    // Keeps the largest depth seen since the last reset. With a current value of 3, a depth of 5
    // gives 5; a later depth of 2 leaves it at 5.
    stats.maxQueue.updateAndGet { max(it, queueDepth) }
    maybeSendStats()
  }

  fun recordError(serviceName: String, callerPackage: String) {
    clientStats
        .computeIfAbsent(IPCStatsKey(serviceName, callerPackage)) { IPCStats() }
        .errors
        .incrementAndGet()
    maybeSendStats()
  }

  fun recordServiceBind(serviceName: String, callerPackage: String) {
    // Server-side binds reuse the connAttempts counter, and no success or failure is recorded for
    // them here.
    serverStats
        .computeIfAbsent(IPCStatsKey(serviceName, callerPackage)) { IPCStats() }
        .connAttempts
        .incrementAndGet()
    maybeSendStats()
  }

  fun recordCommandReceived(serviceName: String, callerPackage: String) {
    // Commands received on the server are counted in the ipcCalls slot.
    serverStats
        .computeIfAbsent(IPCStatsKey(serviceName, callerPackage)) { IPCStats() }
        .ipcCalls
        .incrementAndGet()
    maybeSendStats()
  }
}
