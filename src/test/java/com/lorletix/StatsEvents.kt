package com.lorletix

import com.lorletix.vrshell.privateipc.telemetry.IPCTelemetryStatsMgr
import com.lorletix.vrshell.privateipc.telemetry.VrShellStatsLogWrapper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.robolectric.shadows.ShadowStatsLog
import org.robolectric.shadows.ShadowSystemClock

object StatsEvents {
    /** The fields written into a StatsEvent, after its timestamp and atom id. */
    fun fields(item: ShadowStatsLog.StatsLogItem): List<Any> {
        val buffer = ByteBuffer.wrap(item.bytes(), 0, item.numBytes()).order(ByteOrder.LITTLE_ENDIAN)
        buffer.position(2)
        val values = mutableListOf<Any>()
        while (buffer.hasRemaining()) {
            values += when (val type = buffer.get().toInt() and 0x0F) {
                0 -> buffer.int
                1 -> buffer.long
                2 -> String(ByteArray(buffer.int).also { buffer.get(it) })
                else -> error("field type $type")
            }
        }
        return values.drop(2)
    }

    /** Sends what earlier tests counted, then forgets the events written so far. */
    fun drain() {
        ShadowStatsLog.reset()
        // The clock restarts with each test while the last report time stays: move past it.
        do {
            ShadowSystemClock.advanceBy(Duration.ofHours(1))
            IPCTelemetryStatsMgr.recordIPCCall("drain", "drain")
        } while (ShadowStatsLog.getStatsLogs().none { it.atomId() == VrShellStatsLogWrapper.OCULUS_VRSHELL_IPC_EVENT })
        ShadowStatsLog.reset()
    }
}
