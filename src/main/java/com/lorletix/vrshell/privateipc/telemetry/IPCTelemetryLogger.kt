/*
 * Implements the telemetry logger interface by turning each log call into the matching record call
 * on the IPCTelemetryStatsMgr object, keyed by service name and caller package. Nothing is written
 * to a log. Every call has the same effect no matter which helper instance issued it.
 */
package com.lorletix.vrshell.privateipc.telemetry

/**
 * Default implementation of IIPCTelemetryLogger that updates stats only.
 *
 * Tracks statistics through IPCTelemetryStatsMgr without logging.
 */
class IPCTelemetryLogger : IIPCTelemetryLogger {
  override fun logConnectionAttempt(
      serviceName: String,
      callerPackage: String,
      callerClassName: String,
      tokenId: String,
      success: Boolean,
  ) {
    // The success flag is passed on so successful and failed connections are counted apart.
    IPCTelemetryStatsMgr.recordConnectionAttempt(serviceName, callerPackage, success)
  }

  override fun logCallAttempt(
      serviceName: String,
      callerPackage: String,
      callerClassName: String,
      tokenId: String,
      identifierType: String,
  ) {
    IPCTelemetryStatsMgr.recordCallAttempt(serviceName, callerPackage)
  }

  override fun logIPCCall(
      serviceName: String,
      callerPackage: String,
      callerClassName: String,
      tokenId: String,
  ) {
    IPCTelemetryStatsMgr.recordIPCCall(serviceName, callerPackage)
  }

  override fun logQueuedCall(
      serviceName: String,
      callerPackage: String,
      callerClassName: String,
      tokenId: String,
      queueSize: Int,
  ) {
    // The queue size reported at the time of the call is passed through unchanged.
    IPCTelemetryStatsMgr.recordQueuedCall(serviceName, callerPackage, queueSize)
  }

  override fun logError(
      serviceName: String,
      callerPackage: String,
      callerClassName: String,
      tokenId: String,
      errorType: String,
  ) {
    IPCTelemetryStatsMgr.recordError(serviceName, callerPackage)
  }
}
