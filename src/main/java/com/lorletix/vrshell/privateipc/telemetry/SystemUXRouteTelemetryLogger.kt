/*
 * Forwards route navigation events straight to VrShellStatsLogWrapper, without batching or keeping
 * any state.
 */
package com.lorletix.vrshell.privateipc.telemetry

/** Log visits to system ux routes. */
object SystemUXRouteTelemetryLogger {
  /**
   * Logs a route navigation event.
   *
   * @param route The name of the route being navigated to
   * @param detail Optional detail about the navigation
   */
  fun logRouteNavigation(route: String, detail: String? = null) {
    // The wrapper writes a null detail as an empty string.
    VrShellStatsLogWrapper.writeRouteUsageEvent(route, detail)
  }
}
