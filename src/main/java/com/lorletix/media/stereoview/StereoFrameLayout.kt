/*
 * A LinearLayout whose draw hands the canvas to a StereoView delegate, while drawContent exposes
 * the layout's ordinary drawing of itself and its children.
 */
package com.lorletix.media.stereoview

import android.content.Context
import android.graphics.Canvas
import android.widget.LinearLayout

class StereoFrameLayout(context: Context, layerController: StereoLayer.LayerController) : LinearLayout(context),
    StereoView {

    override val delegate = StereoView.Delegate(stereoView = this, layerController = layerController)

    override fun drawContent(canvas: Canvas) {
        super.draw(canvas)
    }

    override fun draw(canvas: Canvas) {
        delegate.drawStereoView(canvas)
    }
}
