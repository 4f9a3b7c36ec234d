package com.lorletix.media.stereoview.panel

import android.app.Activity
import android.view.View
import com.lorletix.media.stereoview.StereoLayer

/**
 * Interface for generating a [StereoLayer.LayerController] instance for a panel.
 */
interface LayerControllerFactory {
    /**
     * Create a [StereoLayer.LayerController] instance for a panel.
     *
     * @param activity Activity that owns this panel/layer.
     * @param view The panel Android view, or null.
     *
     * @return [StereoLayer.LayerController] instance for the panel.
     */
    fun create(activity: Activity, view: View? = null): StereoLayer.LayerController
}
