/*
 * Bundles the canvas, eye position, transform and surface bounds for a render call; reset nulls
 * all four so that one instance can be reused.
 */
package com.lorletix.media.stereoview

import android.graphics.Canvas
import android.graphics.RectF

class StereoRenderParams(
    var canvas: Canvas? = null,
    var eyeCoord: EyeCoordinate? = null,
    var transform: StereoRenderableTransform? = null,
    var surfaceBounds: RectF? = null,
) {
    fun reset() {
        canvas = null
        eyeCoord = null
        transform = null
        surfaceBounds = null
    }
}
