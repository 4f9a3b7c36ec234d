/*
 * Holds the rectangles, scale, matrix and alpha for stereo content, defaulting to empty rects,
 * unit scale, identity matrix and full opacity.
 */
package com.lorletix.media.stereoview

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import com.facebook.kotlin.compilerplugins.dataclassgenerate.superclass.DataClassSuper

/**
 * Only containerAlpha can be reassigned, but the RectF, PointF and Matrix objects are mutable, and
 * copy() shares them rather than cloning.
 */
data class StereoRenderableTransform(
    val contentRect: RectF = RectF(),
    val contentScale: PointF = PointF(1f, 1f),
    val clipRect: RectF = RectF(),
    val contentTransform: Matrix = Matrix(),
    var containerAlpha: Float = 1f,
) : DataClassSuper()
