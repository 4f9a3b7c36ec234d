/*
 * Records IPC telemetry for one Context by tagging each event with the caller's package and class
 * name before handing it to a logger. The logger and both caller fields are built lazily under a
 * lock, on the first log call that reaches them. If the logger cannot be built, every log method
 * does nothing. The two token helpers turn a token, app or display ID into the identifier and
 * identifier-type strings that callers pass to the log methods.
 */
package com.lorletix.vrshell.privateipc.telemetry

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Context
import android.content.ContextWrapper
import android.util.Log
import horizonos.view.VolumetricWindowToken
import kotlin.LazyThreadSafetyMode

/**
 * Manager-level telemetry helper.
 *
 * Tracks connection attempts, call attempts, IPC calls, queued calls and errors, tagged with the
 * caller's package and class name, and forwards them to the telemetry logger.
 */
class IPCManagerTelemetryHelper(private val context: Context) {

  companion object {
    private val TAG = IPCManagerTelemetryHelper::class.simpleName
  }

  /**
   * Internal telemetry logger for IPC manager.
   * Uses IPCTelemetryLogger for consistent stats tracking across all IPC endpoints.
   * Initialized lazily on first use.
   */
  private val logger: IIPCTelemetryLogger? by
      lazy(LazyThreadSafetyMode.SYNCHRONIZED) { initializeLogger() }

  /**
   * Extract and cache caller context (package and class name) from the provided context.
   * Computed once on first access to minimize overhead.
   */
  val callerPackage: String by
      lazy(LazyThreadSafetyMode.SYNCHRONIZED) { context.packageName ?: "unknown" }

  val callerClassName: String by
      lazy(LazyThreadSafetyMode.SYNCHRONIZED) { extractClassName(context) }

  // Returns null (telemetry disabled) if the logger cannot be created
  private fun initializeLogger(): IIPCTelemetryLogger? {
    return try {
      IPCTelemetryLogger()
    } catch (e: Exception) {
      Log.w(TAG, "IPCTelemetryLogger initialization failed, telemetry disabled", e)
      null
    }
  }

  /**
   * Extract class name from Context hierarchy.
   *
   * Unwraps ContextWrapper instances until an Activity, Service or Application is reached, or no
   * further base context is available.
   *
   * @param context The context to extract class name from
   * @return Simple class name, or full class name if no simple name
   */
  private fun extractClassName(context: Context): String {
    var ctx: Context = context
    // Reads baseContext before the type check and stops at the first Activity, Service or
    // Application. For example, a ContextThemeWrapper around an Activity unwraps to the Activity.
    // A chain that reaches a plain Context or a null base ends on that object instead.
    while (ctx is ContextWrapper) {
      val base = ctx.baseContext
      if (ctx is Activity || ctx is Service || ctx is Application)
          break
      ctx = base ?: break
    }
    // Return simple name if available, otherwise full class name
    return ctx.javaClass.simpleName.ifEmpty { ctx.javaClass.name }
  }

  /**
   * Extract token identifier for telemetry logging.
   *
   * @param token The VolumetricWindowToken, can be null
   * @param app The app identifier, can be null
   * @param displayId Integer display ID, 0 means not set
   * @return String identifier for logging (deterministic fallback: token -> app -> displayId ->
   *   "no-token")
   */
  fun getTokenIdentifier(token: VolumetricWindowToken?, app: Any?, displayId: Int): String {
    // Checks run in order, so a token wins over app. With both null and displayId 3 the result is
    // "displayId:3". A displayId of 0 or below gives "no-token".
    return when {
      token != null -> token.toString()
      app != null -> app.toString()
      displayId > 0 -> "displayId:" + displayId.toString()
      else -> "no-token"
    }
  }

  /**
   * Get identifier type for telemetry logging
   *
   * @param token The VolumetricWindowToken, can be null
   * @param app The app identifier, can be null
   * @param displayId Integer display ID, 0 means not set
   * @return String indicating which identifier type is being used
   */
  fun getIdentifierType(token: VolumetricWindowToken?, app: Any?, displayId: Int): String {
    return when {
      // A non-null app alone also counts as "vwtoken".
      token != null || app != null -> "vwtoken"
      displayId > 0 -> "displayid_deprecated"
      else -> "invalid"
    }
  }

  // Service-level telemetry methods (delegate to logger for stats tracking)

  fun logConnectionAttempt(serviceName: String, tokenId: String, success: Boolean) {
    // The first logged event triggers the lazy lookups of callerPackage and callerClassName.
    logger?.logConnectionAttempt(
        serviceName, callerPackage, callerClassName, tokenId, success)
  }

  fun logCallAttempt(serviceName: String, tokenId: String, identifierType: String) {
    logger?.logCallAttempt(serviceName, callerPackage, callerClassName, tokenId, identifierType)
  }

  fun logIPCCall(serviceName: String, tokenId: String) {
    logger?.logIPCCall(serviceName, callerPackage, callerClassName, tokenId)
  }

  fun logQueuedCall(serviceName: String, tokenId: String, queueSize: Int) {
    logger?.logQueuedCall(serviceName, callerPackage, callerClassName, tokenId, queueSize)
  }

  fun logError(serviceName: String, tokenId: String, errorType: String) {
    logger?.logError(serviceName, callerPackage, callerClassName, tokenId, errorType)
  }
}
