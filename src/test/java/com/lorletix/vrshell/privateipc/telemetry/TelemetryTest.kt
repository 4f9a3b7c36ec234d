/*
 * Tests the telemetry helpers. IPCManagerTelemetryHelper holds its counts and writes one IPC event
 * atom only once a minute has passed. The identifier helpers choose among a token, an app string
 * and a display id. IPCStats.getAndReset returns a snapshot only for some counters.
 * SystemUXRouteTelemetryLogger writes one route event per navigation.
 */
package com.lorletix.vrshell.privateipc.telemetry

import com.lorletix.StatsEvents
import horizonos.view.VolumetricWindowToken
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatsLog
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    @Test
    fun helperCountsReachOneIpcEventPerMinute() {
        StatsEvents.drain()
        val app = RuntimeEnvironment.getApplication()
        val helper = IPCManagerTelemetryHelper(app)
        helper.logConnectionAttempt("service", "token", true)
        helper.logQueuedCall("service", "token", 3)
        helper.logIPCCall("service", "token")
        helper.logIPCCall("service", "token")
        // Before the minute has passed, the counts are only held, so no atom is written yet.
        assertTrue(ShadowStatsLog.getStatsLogs().isEmpty())

        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        helper.logError("service", "token", "DeadObjectException")
        helper.logCallAttempt("service", "token", "vwtoken")
        // Nothing was logged before the clock moved, so the single event comes from one of the two
        // calls after it.
        val logs = ShadowStatsLog.getStatsLogs()
        assertEquals(1, logs.size)
        assertEquals(VrShellStatsLogWrapper.OCULUS_VRSHELL_IPC_EVENT, logs[0].atomId())
        assertEquals(
            listOf("service", app.packageName, 1, 60_000L, 1L, 1L, 0L, 0L, 2L, 1L, 3L, 1L),
            StatsEvents.fields(logs[0]),
        )
    }

    @Test
    fun tokenHelpersNameTheIdentifierInOrder() {
        val helper = IPCManagerTelemetryHelper(RuntimeEnvironment.getApplication())
        val token = VolumetricWindowToken()
        // The order of choice is the token's string, then the app string, then "displayId:" with a
        // nonzero display id, and otherwise "no-token".
        assertEquals(token.toString(), helper.getTokenIdentifier(token, "app", 3))
        assertEquals("app", helper.getTokenIdentifier(null, "app", 3))
        assertEquals("displayId:3", helper.getTokenIdentifier(null, null, 3))
        assertEquals("no-token", helper.getTokenIdentifier(null, null, 0))
        // The type names follow the same order, with 0 as the invalid display id.
        assertEquals("vwtoken", helper.getIdentifierType(null, "app", 3))
        assertEquals("displayid_deprecated", helper.getIdentifierType(null, null, 3))
        assertEquals("invalid", helper.getIdentifierType(null, null, 0))
    }

    @Test
    fun statsResetToNothing() {
        val stats = IPCStats()
        assertNull(stats.getAndReset())
        stats.connFail.incrementAndGet()
        // A connection failure on its own still gives no snapshot.
        assertNull(stats.getAndReset())
        stats.errors.incrementAndGet()
        // Once an error is counted, eight values come back, and the next call finds nothing left.
        assertEquals(listOf(0L, 0L, 1L, 0L, 0L, 0L, 0L, 1L), stats.getAndReset()!!.toList())
        assertNull(stats.getAndReset())
    }

    @Test
    fun routeNavigationWritesOneRouteEvent() {
        // Cleared so that the filter below sees only this test's events.
        ShadowStatsLog.reset()
        SystemUXRouteTelemetryLogger.logRouteNavigation("settings")
        SystemUXRouteTelemetryLogger.logRouteNavigation("store", "search")
        val logs = ShadowStatsLog.getStatsLogs()
            .filter { it.atomId() == VrShellStatsLogWrapper.OCULUS_VRSHELL_ROUTE_USAGE_EVENT }
        // A route logged without a second name records it as an empty string.
        assertEquals(listOf(listOf("settings", ""), listOf("store", "search")), logs.map(StatsEvents::fields))
    }
}
