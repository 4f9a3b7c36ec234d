/*
 * Routes every layer method through call, which sends the block at once when a service is
 * connected and otherwise appends it to pendingCalls. When onServiceConnected runs, it stores the
 * binder and drains that queue. The service, the queue and the acquire callbacks are read and
 * changed under the manager's lock, but the binder calls themselves run outside it. connect has to
 * run before anything can be sent, and destroy unbinds, drops the queued calls and destroys the
 * pending acquire callbacks.
 */
package com.lorletix.vrshell.multilayer

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.view.Surface
import com.lorletix.vrshell.privateipc.multilayer.IMultiLayerService
import com.lorletix.vrshell.privateipc.telemetry.IPCManagerTelemetryHelper

/**
 * The shell's multilayer client for one activity. It binds to the shell's multilayer service and
 * sends it each layer call; calls made before the service is connected are queued and sent in
 * order once it is. Connection attempts, queued calls, IPC calls and errors are reported through
 * [IPCManagerTelemetryHelper].
 */
class MultiLayerIPCManager(private val activity: Activity) {

    /**
     * Passed to acquireLayer, where it is wrapped in a LayerAcquiredCallback before that wrapper
     * is handed to the service.
     */
    interface Callback {
        fun onLayerAcquired(surface: Surface)
    }

    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * One callback per layer being acquired, by layer name; locked on this manager.
     */
    internal val acquireLayerCallbacks: MutableMap<String, LayerAcquiredCallback> = HashMap()

    private val telemetry = IPCManagerTelemetryHelper(activity)
    /**
     * Every telemetry log from this manager carries this token, which is built with display id 0
     * when the activity has no display.
     */
    private val tokenId = telemetry.getTokenIdentifier(null, null, activity.display?.displayId ?: 0)

    private var service: IMultiLayerService? = null
    /**
     * Each entry takes the service as its argument, so it can be replayed against whichever binder
     * connects later.
     */
    private val pendingCalls = ArrayDeque<(IMultiLayerService) -> Unit>()
    /**
     * Holds the result of bindService, so destroy unbinds only after a bind that succeeded.
     */
    private var bound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A null binder leaves the service unset and the queue untouched.
            val connected = IMultiLayerService.Stub.asInterface(binder) ?: return
            // The service is set and the queue is copied and cleared in one locked step, so a
            // concurrent call either lands in this copy or finds the service already set.
            val queued = synchronized(this@MultiLayerIPCManager) {
                service = connected
                pendingCalls.toList().also { pendingCalls.clear() }
            }
            // Queued blocks are sent outside the lock, in the order they were added.
            queued.forEach { send(connected, it) }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Once the service is cleared, later calls queue again until a new connection.
            synchronized(this@MultiLayerIPCManager) { service = null }
        }
    }

    fun connect() {
        // BIND_AUTO_CREATE lets the service be created if it is not running, and the bind result
        // is logged as the connection attempt.
        bound = activity.bindService(
            Intent().setComponent(SHELL_SERVICE), connection, Context.BIND_AUTO_CREATE
        )
        telemetry.logConnectionAttempt(SERVICE_NAME, tokenId, bound)
    }

    fun destroy() {
        if (bound) {
            activity.unbindService(connection)
            bound = false
        }
        synchronized(this) {
            service = null
            pendingCalls.clear()
            // Every pending acquire callback is destroyed before the map is cleared.
            acquireLayerCallbacks.values.forEach { it.destroy() }
            acquireLayerCallbacks.clear()
        }
    }

    fun acquireLayer(dstProcess: Int, dstLayerName: String, callback: Callback) {
        val layerCallback = LayerAcquiredCallback(this, callback)
        // A second acquire for the same name replaces the earlier callback in the map without
        // destroying it.
        synchronized(this) { acquireLayerCallbacks[dstLayerName] = layerCallback }
        call { it.acquireLayer(dstLayerName, dstProcess, layerCallback) }
    }

    fun hittestable(name: String, hittestable: Boolean) = call { it.hittestable(name, hittestable) }

    fun visibility(name: String, visible: Boolean) = call { it.visibility(name, visible) }

    /**
     * The shape and the stereo mode cross the binder as their shellValue ints.
     */
    fun resize(name: String, width: Int, height: Int, shape: LayerShapeEnum, stereo: LayerStereoEnum) =
        call { it.resize(name, width, height, shape.shellValue, stereo.shellValue) }

    fun scaleDensity(name: String, density: Float) = call { it.scaleDensity(name, density) }

    fun translateInPanelSpace(name: String, x: Int, y: Int) =
        call { it.translateInPanelSpace(name, x, y) }

    fun clipping(name: String, left: Float, top: Float, right: Float, bottom: Float) =
        call { it.clipping(name, left, top, right, bottom) }

    private fun call(block: (IMultiLayerService) -> Unit) {
        // Each call that finds no service logs the new queue length, so three calls made before
        // connecting log 1, 2 and 3.
        val connected = synchronized(this) {
            service ?: run {
                pendingCalls.addLast(block)
                telemetry.logQueuedCall(SERVICE_NAME, tokenId, pendingCalls.size)
                null
            }
        } ?: return
        send(connected, block)
    }

    private fun send(connected: IMultiLayerService, block: (IMultiLayerService) -> Unit) {
        // A RemoteException is logged by its class name and swallowed, and the block is not
        // retried; other exceptions propagate to the caller.
        try {
            block(connected)
            telemetry.logIPCCall(SERVICE_NAME, tokenId)
        } catch (e: RemoteException) {
            telemetry.logError(SERVICE_NAME, tokenId, e.javaClass.simpleName)
        }
    }

    companion object {
        /**
         * This label names the service in every telemetry log.
         */
        const val SERVICE_NAME = "MultiLayerService"

        /**
         * The shell's multilayer service, which this client binds to.
         */
        val SHELL_SERVICE =
            ComponentName("com.lorletix.vrshell", "com.lorletix.vrshell.multilayer.MultiLayerService")
    }
}
