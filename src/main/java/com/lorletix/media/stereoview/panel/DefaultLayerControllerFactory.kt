package com.lorletix.media.stereoview.panel

import android.app.Activity
import android.view.View
import com.lorletix.media.stereoview.StereoLayer

/**
 * Gives each panel a [StereoLayer.LayerController] of the activity that owns it.
 */
class DefaultLayerControllerFactory : LayerControllerFactory {
    override fun create(activity: Activity, view: View?): StereoLayer.LayerController =
        StereoLayer.LayerController(activity)
}
