/*
 * Computes the pixel size a layer should take for a View. It measures the View only along the axes
 * marked as wrapping and keeps the requested size on the others.
 */
package com.lorletix.vrshell.multilayer

import android.util.Size
import android.view.View
import android.view.View.MeasureSpec
import kotlin.math.max

// Predefined layer resize behaviors that decide whether a layer wraps the content of its View in
// width and/or height.
enum class LayerResizeBehaviorEnum(val wrappingWidth: Boolean, val wrappingHeight: Boolean) {
    NONE(false, false),
    WRAP_CONTENT_WIDTH(true, false),
    WRAP_CONTENT_HEIGHT(false, true),
    WRAP_CONTENT_WIDTH_HEIGHT(true, true);

    fun measureView(view: View, width: Int, height: Int): Size {
        var viewWidth = width
        var viewHeight = height
        var heightMeasureSpec = MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY)
        val widthMeasureSpec = if (wrappingWidth) {
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        } else {
            MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY)
        }

        // Height is measured first, with the width left free if it also wraps. This lets the width
        // pass below fix the height exactly at the measured value.
        if (wrappingHeight) {
            view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            viewHeight = view.measuredHeight
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY)
        }

        if (wrappingWidth) {
            view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec)
            viewWidth = view.measuredWidth
        }

        // Each side is at least 1. For example, NONE with width 0 and height 600 returns 1x600
        // without measuring the View.
        return Size(max(viewWidth, 1), max(viewHeight, 1))
    }
}
