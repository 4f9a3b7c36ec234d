/*
 * Stand-in for the headset OS's window token type, which IPCManagerTelemetryHelper names as the
 * first choice of identifier.
 */
package horizonos.view;

public final class VolumetricWindowToken {}
