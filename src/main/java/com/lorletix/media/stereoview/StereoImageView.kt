/*
 * An ImageView that draws one of three things: a single bitmap, a left and right pair, or the
 * delegate's active eye content provider. Its draw routes through a StereoView delegate after
 * clipping to a rounded rectangle. The view's own scale type is pinned to FIT_XY, and the scale
 * type a caller asks for instead drives updateLayout. updateLayout sizes the view to its parent
 * and sets scaleX or scaleY to match the content's per-eye aspect ratio. It reruns when content or
 * scale type changes, and when the parent's bounds change through a listener added on attach and
 * removed on detach.
 */
package com.lorletix.media.stereoview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

/**
 * Displays Bitmaps in stereo view.
 *
 * Two distinct stereo bitmaps can be set directly to this view
 * for stereo rendering.
 */
open class StereoImageView : ImageView, StereoView, View.OnLayoutChangeListener {

    final override val delegate: StereoView.Delegate
    /**
     * Requested scale type; only FIT_CENTER and CENTER_CROP change the view's scale, and any other
     * type leaves it at 1.
     */
    private var contentScaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP
    private val clipPath = Path()
    private val eyeContentDestination = RectF()

    var leftBitmap: Bitmap? = null
    var rightBitmap: Bitmap? = null

    var borderRadius: Float = 0F
        set(value) {
            field = value
            delegate.setBorderRadius(value)
            postInvalidate()
        }

    constructor(
        context: Context,
        layerController: StereoLayer.LayerController
    ) : super(context) {
        delegate = StereoView.Delegate(this, layerController)
        // Calls the ImageView setter directly so that contentScaleType keeps its CENTER_CROP
        // default instead of being overwritten with FIT_XY.
        super.setScaleType(ImageView.ScaleType.FIT_XY)
    }


    /**
     * Before doing the layout, calculate the scale of the view for the stereo images
     * instead of relying on self-layout function of [ImageView].
     */
    private fun updateLayout() {
        // A single bitmap wins over the left image of the pair, and the content provider's size is
        // used only when neither exists.
        val bitmap = (drawable as? BitmapDrawable)?.bitmap ?: leftBitmap
        val provider = if (bitmap == null) delegate.activeEyeContentProvider else null
        val width = bitmap?.width ?: provider?.contentWidth ?: return
        val height = bitmap?.height ?: provider?.contentHeight ?: return

        val parent = parent as? View ?: return
        if (parent.width <= 0 || parent.height <= 0 || width <= 0 || height <= 0) {
            return
        }

        // Stereo content holds both eyes side by side, so one eye covers half the width.
        val eyeWidthFactor = if (delegate.stereo != StereoView.Stereo.Mono &&
            delegate.stereo != StereoView.Stereo.MultiView
        ) 0.5F else 1.0F

        fun positiveFinite(value: Float): Float? {
            return value.takeIf { it.isFinite() && it > 0F }
        }
        // Example: a 2000 by 1000 side-by-side bitmap gives a per-eye ratio of 0.5 * 2000 / 1000 =
        // 1.0. positiveFinite returns null for NaN, infinite or non-positive values, which ends the
        // update early.
        val destinationAspectRatio = positiveFinite(eyeWidthFactor * width / height) ?: return

        // Restore view to initial state before scale.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        scaleX = 1F
        scaleY = 1F

        val parentAspectRatio = positiveFinite(parent.width.toFloat() / parent.height) ?: return

        // Example: with that ratio of 1.0 in a 1600 by 900 parent (ratio about 1.78), CENTER_CROP
        // sets scaleY to 1.78 so the content overflows vertically, while FIT_CENTER sets scaleX to
        // about 0.56 so the content fits horizontally.
        when (contentScaleType) {
            ImageView.ScaleType.FIT_CENTER -> {
                if (parentAspectRatio > destinationAspectRatio) {
                    scaleX = positiveFinite(destinationAspectRatio / parentAspectRatio) ?: return
                } else {
                    scaleY = positiveFinite(parentAspectRatio / destinationAspectRatio) ?: return
                }
            }
            ImageView.ScaleType.CENTER_CROP -> {
                if (parentAspectRatio > destinationAspectRatio) {
                    scaleY = positiveFinite(parentAspectRatio / destinationAspectRatio) ?: return
                } else {
                    scaleX = positiveFinite(destinationAspectRatio / parentAspectRatio) ?: return
                }
            }
            else -> {
                return
            }
        }
    }

    /**
     * Don't allow client to modify the scale type of the [ImageView] itself;
     * the requested scale type is applied to the content layout instead.
     */
    override fun setScaleType(scaleType: ImageView.ScaleType) {
        contentScaleType = scaleType
        super.setScaleType(ImageView.ScaleType.FIT_XY)
        updateLayout()
    }


    override fun drawContent(canvas: Canvas) {
        leftBitmap?.let { left ->
            rightBitmap?.let { right ->
                // Two distinct images.
                val halfWidth = width / 2f
                // Each bitmap is stretched over the whole of its half, ignoring its own aspect
                // ratio.
                canvas.drawBitmap(
                    left, Rect(0, 0, left.width, left.height),
                    RectF(0f, 0f, halfWidth, height.toFloat()), null
                )
                canvas.drawBitmap(
                    right, Rect(0, 0, right.width, right.height),
                    RectF(halfWidth, 0f, halfWidth * 2, height.toFloat()), null
                )
                return
            }
        }

        delegate.activeEyeContentProvider?.let { provider ->
            val halfWidth = width / 2F
            eyeContentDestination.set(0f, 0f, halfWidth, height.toFloat())
            provider.drawEyeContent(canvas, StereoView.Eye.Left, eyeContentDestination)
            eyeContentDestination.set(halfWidth, 0f, 2f * halfWidth, height.toFloat())
            provider.drawEyeContent(canvas, StereoView.Eye.Right, eyeContentDestination)
        } ?: run {
            // With no pair and no provider, falls back to ImageView drawing of the single
            // drawable, stretched by FIT_XY.
            super.draw(canvas)
        }
    }

    override fun draw(canvas: Canvas) {
        clipPath.reset()
        val bounds = RectF(0f, 0f, width.toFloat(), height.toFloat())
        clipPath.addRoundRect(bounds, borderRadius, borderRadius, Path.Direction.CW)
        // Clipping before the delegate runs keeps all stereo output inside the rounded corners.
        canvas.clipPath(clipPath)
        delegate.drawStereoView(canvas)
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (parent as? View)?.addOnLayoutChangeListener(this)
        updateLayout()
    }

    override fun onDetachedFromWindow() {
        (parent as? View)?.removeOnLayoutChangeListener(this)
        super.onDetachedFromWindow()
    }

    override fun setImageBitmap(bm: Bitmap?) {
        leftBitmap = null
        rightBitmap = null
        super.setImageBitmap(bm)
        updateLayout()
    }

    fun setImageBitmaps(leftBitmapLocal: Bitmap, rightBitmapLocal: Bitmap) {
        // Must come before the assignments below, since setImageBitmap clears leftBitmap and
        // rightBitmap.
        setImageBitmap(null)
        leftBitmap = leftBitmapLocal
        rightBitmap = rightBitmapLocal
        updateLayout()
        invalidate()
    }

    fun updateContentLayout() {
        updateLayout()
    }


    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Skips the relayout when a layout pass leaves the parent's bounds unchanged.
        if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) {
            return
        }
        updateLayout()
    }
}
