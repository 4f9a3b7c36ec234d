package com.lorletix.vrshell.privateipc.telemetry;

/**
 * Telemetry interface for IPC operations. Provides methods to log connection, call, and error
 * events.
 */
public interface IIPCTelemetryLogger {

  /** Log a connection attempt to a service */
  void logConnectionAttempt(
      String serviceName,
      String callerPackage,
      String callerClassName,
      String tokenId,
      boolean success);

  /** Log a method call attempt */
  void logCallAttempt(
      String serviceName,
      String callerPackage,
      String callerClassName,
      String tokenId,
      String identifierType);

  /** Log an IPC call */
  void logIPCCall(
      String serviceName,
      String callerPackage,
      String callerClassName,
      String tokenId);

  /** Log a queued call along with the queue size */
  void logQueuedCall(
      String serviceName,
      String callerPackage,
      String callerClassName,
      String tokenId,
      int queueSize);

  /** Log errors that occur during IPC operations */
  void logError(
      String serviceName,
      String callerPackage,
      String callerClassName,
      String tokenId,
      String errorType);
}
