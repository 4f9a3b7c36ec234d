package com.lorletix.vrshell.privateipc.telemetry

/**
 * Unique identifier for a service-package combination.
 *
 * Used as composite key for stats tracking. Each unique combo represents a distinct
 * service-caller relationship that will be aggregated into its own stats bucket.
 *
 * @property serviceName The IPC service name
 * @property callerPackage The calling package
 */
data class IPCStatsKey(
    val serviceName: String,
    val callerPackage: String,
)
