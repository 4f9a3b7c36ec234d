/*
 * Receives a layer-changed event from the other process and runs the stored lambda on the main
 * thread. It also removes its own binder from the manager's pending table while holding the
 * manager's lock.
 */
package com.lorletix.vrshell.multilayer

import com.lorletix.vrshell.privateipc.multilayer.IOnLayerChangedCallback

/**
 * This is a cross-process callback that we will invoke when a layer has changed.
 */
internal class LayerChangedCallback(ipcManager: MultiLayerIPCManager?, callback: (() -> Unit)?) :
    IOnLayerChangedCallback.Stub() {

    private var ipcManager: MultiLayerIPCManager? = ipcManager
    var callback: (() -> Unit)? = callback

    override fun onLayerChanged(name: String) {
        ipcManager?.let {
            it.mainHandler.post {
                callback?.invoke()
                destroy()
            }
            synchronized(it) {
                it.layerConfigChangedCallbacks.remove(asBinder())
            }
        }
    }

    /**
     * After the first delivery both fields are null, so later events do nothing.
     */
    fun destroy() {
        ipcManager = null
        callback = null
    }
}
