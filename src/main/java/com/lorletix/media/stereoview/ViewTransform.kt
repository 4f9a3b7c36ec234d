package com.lorletix.media.stereoview

import android.graphics.Matrix
import android.graphics.RectF
import android.view.View

/**
 * The geometry of a view in its layer, the activity window: the matrix from the view's own
 * coordinates into the window's, the part of the view that its ancestors leave visible, and the
 * alphas multiplied up the tree.
 */
class ViewTransform(view: View) {
    private val matrix = Matrix()
    private val values = FloatArray(9)
    private val clip = RectF(0f, 0f, view.width.toFloat(), view.height.toFloat())

    var containerAlpha = 1f
        private set

    /**
     * True when nothing on the way up scales or rotates the view, so only an offset is left.
     */
    val isIdentity: Boolean

    init {
        var current = view
        var visible = true
        while (true) {
            current.matrix.mapRect(clip)
            clip.offset(current.left.toFloat(), current.top.toFloat())
            matrix.postConcat(current.matrix)
            matrix.postTranslate(current.left.toFloat(), current.top.toFloat())
            containerAlpha *= current.alpha

            val parent = current.parent as? View ?: break
            clip.offset(-parent.scrollX.toFloat(), -parent.scrollY.toFloat())
            matrix.postTranslate(-parent.scrollX.toFloat(), -parent.scrollY.toFloat())
            visible = visible && clip.intersect(0f, 0f, parent.width.toFloat(), parent.height.toFloat())
            current = parent
        }
        if (!visible || clip.isEmpty) {
            clip.setEmpty()
        }
        matrix.getValues(values)
        isIdentity = values[Matrix.MSCALE_X] == 1f && values[Matrix.MSCALE_Y] == 1f &&
            values[Matrix.MSKEW_X] == 0f && values[Matrix.MSKEW_Y] == 0f
    }

    fun mapContentRect(rect: RectF) {
        rect.offset(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y])
    }

    fun mapContentTransform(transform: Matrix) {
        transform.set(matrix)
    }

    fun mapClipRect(rect: RectF) {
        rect.set(clip)
    }
}
