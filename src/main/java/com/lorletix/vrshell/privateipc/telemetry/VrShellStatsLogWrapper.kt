/*
 * Builds Android StatsEvent records for two atoms and writes them with StatsLog. Any
 * RuntimeException is swallowed, so a telemetry failure never reaches the caller. writeIpcEvent
 * carries a periodic counter snapshot from IPCTelemetryStatsMgr, and writeRouteUsageEvent carries
 * a single route visit.
 */
package com.lorletix.vrshell.privateipc.telemetry

import android.util.StatsEvent
import android.util.StatsLog

object VrShellStatsLogWrapper {
    /**
     * Atom ids passed to setAtomId, one for each kind of event.
     */
    const val OCULUS_VRSHELL_IPC_EVENT = 113756
    const val OCULUS_VRSHELL_ROUTE_USAGE_EVENT = 113773
    /**
     * Values of the source field that tell client-side snapshots apart from server-side ones.
     */
    const val IPC_SOURCE_CLIENT = 1
    const val IPC_SOURCE_SERVER = 2

    fun writeIpcEvent(
        serviceName: String,
        callerPackage: String,
        source: Int,
        durationMs1m: Long,
        connAttempts: Long,
        connSuccess: Long,
        connFail: Long,
        callAttempts: Long,
        ipcCalls: Long,
        queued: Long,
        maxQueue: Long,
        errors: Long
    ) {
        try {
            val builder = StatsEvent.newBuilder()
            builder.setAtomId(OCULUS_VRSHELL_IPC_EVENT)

            // Fields are written by position, so the order of these write calls decides where each
            // value lands. Reordering or inserting a call shifts every later field.
            builder.writeString(serviceName)
            builder.writeString(callerPackage)
            builder.writeInt(source)
            builder.writeLong(durationMs1m)
            builder.writeLong(connAttempts)
            builder.writeLong(connSuccess)
            builder.writeLong(connFail)
            builder.writeLong(callAttempts)
            builder.writeLong(ipcCalls)
            builder.writeLong(queued)
            builder.writeLong(maxQueue)
            builder.writeLong(errors)

            builder.usePooledBuffer()

            // If build or any earlier step throws a RuntimeException, the catch below drops the
            // event silently.
            StatsLog.write(builder.build())
        } catch (e: RuntimeException) {
            // Telemetry failures are ignored
        }
    }

    /**
     * Writes two string fields: the route, then the detail with null turned into an empty string.
     * A null detail and an empty detail therefore look the same in the event.
     */
    fun writeRouteUsageEvent(route: String, detail: String? = null) {
        try {
            val builder = StatsEvent.newBuilder()
            builder.setAtomId(OCULUS_VRSHELL_ROUTE_USAGE_EVENT)

            // Write the route string
            builder.writeString(route)

            // Write the detail string, empty when absent
            builder.writeString(detail ?: "")

            builder.usePooledBuffer()

            StatsLog.write(builder.build())
        } catch (e: RuntimeException) {
            // Telemetry failures are ignored
        }
    }
}
