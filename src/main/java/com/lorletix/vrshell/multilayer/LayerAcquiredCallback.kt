/*
 * Receives the layer-acquired event from the other process and passes the surface to the caller's
 * callback on the main thread. It also removes itself from the manager's per-name pending table
 * while holding the manager's lock.
 */
package com.lorletix.vrshell.multilayer

import android.view.Surface
import com.lorletix.vrshell.multilayer.MultiLayerIPCManager.Callback
import com.lorletix.vrshell.privateipc.multilayer.IOnLayerAcquiredCallback

/**
 * This is a cross-process callback that we will invoke when a layer is successfully
 * acquired.
 */
internal class LayerAcquiredCallback(ipcManager: MultiLayerIPCManager?, callback: Callback?) :
    IOnLayerAcquiredCallback.Stub() {

    private var ipcManager: MultiLayerIPCManager? = ipcManager
    var callback: Callback? = callback

    override fun onLayerAcquired(layer: Surface, name: String) {
        ipcManager?.let {
            it.mainHandler.post {
                callback?.onLayerAcquired(layer)
                destroy()
            }
            synchronized(it) {
                it.acquireLayerCallbacks.remove(name)
            }
        }
    }

    /**
     * Clearing both fields makes any later delivery do nothing and releases the manager and the
     * callback.
     */
    fun destroy() {
        ipcManager = null
        callback = null
    }
}
