/*
 * Keeps one manager per activity that connects to the multilayer IPC service and hands out named
 * layers. Each layer asks the service for a surface and forwards visibility, size, density, offset
 * and clipping calls by name. Layers are served only while the activity is on the display it had
 * when the manager was built. Listener requests made while it is elsewhere are chained into a
 * queue, which runs on the next request made on that display or in onResume.
 */
package com.lorletix.media.utils

import android.app.Activity
import android.util.Log
import android.view.Surface
import com.lorletix.vrshell.multilayer.LayerShapeEnum
import com.lorletix.vrshell.multilayer.LayerStereoEnum
import com.lorletix.vrshell.multilayer.MultiLayerIPCManager
import java.lang.ref.WeakReference
import java.util.concurrent.CompletableFuture

class MultiLayerManager private constructor(
    val activity: Activity
) {
    companion object {
        private const val TAG = "MultiLayerManager"
        private var managerReference: WeakReference<MultiLayerManager>? = null
        /**
         * Returns the cached manager while it is still alive and bound to the same activity;
         * otherwise builds a new one, which opens a new IPC connection. Because the reference is
         * weak, a manager that was collected is also rebuilt.
         */
        fun get(activity: Activity): MultiLayerManager {
            val current = managerReference?.get()
            if (current != null && current.activity != activity) {
                managerReference = null
                Log.w(TAG, "LayerManager context changed, recreating")
            }
            val manager = managerReference?.get() ?: MultiLayerManager(activity)
            if (managerReference?.get() == null) {
                managerReference = WeakReference(manager)
            }
            return manager
        }
    }

    private val ipcManager: MultiLayerIPCManager = MultiLayerIPCManager(activity).also { it.connect() }
    /**
     * Fixed at construction, and -1 if there was no display then. A null display at call time
     * never equals it, so layers are refused.
     */
    private val multilayerDisplayId: Int = activity.display?.displayId ?: -1
    private val layers: MutableMap<String, Layer> = mutableMapOf()

    /**
     * Head and tail of the deferred listener chain; both are null when nothing is queued.
     */
    private var pendingLayerTask: CompletableFuture<Void>? = null
    private var nextLayerTask: CompletableFuture<Void>? = null
    /**
     * Completing the head future runs every queued listener in the order it was queued. The queue
     * is then reset, and joining the tail rethrows the first failure of a listener.
     */
    private fun runPendingTasks() {
        val lastLayerTask = nextLayerTask
        pendingLayerTask?.complete(null)
        pendingLayerTask = null
        nextLayerTask = null
        lastLayerTask?.join()
    }

    /**
     * Returns null, without queuing, while off the multilayer display. Otherwise it first runs
     * queued listeners, so the layers they create share the map with this call, then reuses or
     * creates the named layer.
     */
    fun getLayer(layerName: String?): Layer? {
        checkNotNull(layerName) { "layerName unset" }
        if (multilayerDisplayId != activity.display?.displayId) {
            return null
        }
        runPendingTasks()
        return layers.getOrPut(layerName) {
            Layer(layerName)
        }
    }

    fun getLayer(layerName: String?, listener: (layer: Layer) -> Unit) {
        checkNotNull(layerName) { "layerName unset" }
        if (multilayerDisplayId != activity.display?.displayId) {
            // Queue the request until the activity is back on the multilayer display
            if (pendingLayerTask == null) {
                // The head stays incomplete, so every listener chained behind it waits; the tail
                // starts at the head.
                pendingLayerTask = CompletableFuture()
                nextLayerTask = pendingLayerTask
            }
            // Each request is chained onto the tail, so listeners run in request order once the
            // head completes, also after an earlier listener failed.
            nextLayerTask = nextLayerTask?.whenComplete { _, _ ->
                val layer = layers.getOrPut(layerName) {
                    Layer(layerName)
                }
                listener(layer)
            }

            return
        }
        runPendingTasks()
        val layer = layers.getOrPut(layerName) {
            Layer(layerName)
        }
        listener(layer)
    }

    /**
     * Runs queued listeners once the activity is back on the multilayer display; elsewhere they
     * stay queued.
     */
    fun onResume() {
        if (multilayerDisplayId != activity.display?.displayId) {
            return
        }
        runPendingTasks()
    }

    /**
     * Drops the layer map and tears down the IPC connection when the manager is collected.
     */
    protected fun finalize() {
        layers.clear()
        ipcManager.destroy()
    }

    /**
     * Building a layer starts acquisition at once, but surface completes later from the IPC
     * callback, so callers must chain on the future rather than expect a ready surface.
     */
    inner class Layer(
        val name: String
    ) {
        var density: Float = 1f
            private set
        val surface: CompletableFuture<Surface> = CompletableFuture()

        init {
            ipcManager.acquireLayer(
                dstProcess = -1,
                dstLayerName = name,
                callback = object : MultiLayerIPCManager.Callback {
                    override fun onLayerAcquired(surface: Surface) {
                        this@Layer.surface.complete(surface)
                    }
                }
            )

            // New layers start as not hit-testable.
            ipcManager.hittestable(name, false)
        }

        fun visibility(visible: Boolean) =
            ipcManager.visibility(name, visible)

        /**
         * The shape is always LANDSCAPE_CYLINDER; only size and stereo mode vary.
         */
        fun resize(width: Int, height: Int, stereo: LayerStereoEnum) =
            ipcManager.resize(
                name,
                width,
                height,
                LayerShapeEnum.LANDSCAPE_CYLINDER,
                stereo
            )

        /**
         * Keeps the value locally so that density can be read back without an IPC call.
         */
        fun scaleDensity(density: Float) {
            this.density = density
            ipcManager.scaleDensity(name, density)
        }

        fun translateInPanelSpace(x: Int, y: Int) =
            ipcManager.translateInPanelSpace(name, x, y)

        fun clipping(left: Float, top: Float, right: Float, bottom: Float) =
            ipcManager.clipping(name, left, top, right, bottom)
    }
}
