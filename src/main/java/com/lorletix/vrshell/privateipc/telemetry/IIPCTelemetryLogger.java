package com.lorletix.vrshell.privateipc.telemetry;

/**
 * Telemetry interface for IPC operations. Provides methods to log connection, call, and error
 * events.
 */
public interface IIPCTelemetryLogger {

  /** Log a connection attempt to a service */
  void logConnectionAttempt(
      String packageName,
      String serviceName,
      String interfaceName,
      String launchedService,
      boolean success);

  /** Log a method call attempt */
  void logCallAttempt(
      String packageName,
      String serviceName,
      String interfaceName,
      String methodName,
      String callId);

  /** Log an IPC call */
  void logIPCCall(
      String packageName,
      String serviceName,
      String interfaceName,
      String methodName);

  /** Log a queued call along with the queue size */
  void logQueuedCall(
      String packageName,
      String serviceName,
      String interfaceName,
      String methodName,
      int queueSize);

  /** Log errors that occur during IPC operations */
  void logError(
      String packageName,
      String serviceName,
      String interfaceName,
      String methodName,
      String error);
}
