package com.lorletix.vrshell.multilayer

import android.hardware.display.VirtualDisplay

/**
 * Listens for display state changes and destroys the attached [MultiLayerPresenter] once the
 * display is stopped.
 */
internal class DisplayCallbackWrapper : VirtualDisplay.Callback() {

    var presenter: MultiLayerPresenter? = null

    override fun onPaused() {
    }

    override fun onResumed() {
    }

    override fun onStopped() {
        // The presenter is set after construction. If it is still unset when the display stops,
        // nothing is destroyed.
        presenter?.destroy()
    }
}
