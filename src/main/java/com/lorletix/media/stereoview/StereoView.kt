/*
 * Records a view's content into a hardware RenderNode and turns it into per-eye render nodes for a
 * stereo layer, with optional pop-out blur and screen-space blur regions. When there is no layer,
 * or the layer is not ready, the view is drawn inline on the main window instead. Attaching to a
 * window attaches asynchronously to a StereoLayer. After that, measureStereoLayer decides whether
 * content must load, updateRenderable drives the render chain, and reloadedRenderState re-records
 * content and hands loadEyeRenderNode to the render state as a callback. The flags
 * markedForStereoLoad, didLoadStereo and isStereoInvalidated are shared across these calls and
 * decide both reloading and how drawStereoView draws inline.
 */
package com.lorletix.media.stereoview

import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.Shader
import android.util.Log
import android.view.View
import com.lorletix.react.blur.BlurProviderSource
import com.lorletix.react.blur.BlurRegionProvider
import java.util.Deque
import java.util.LinkedList
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Implementing views are cast to this interface by the delegate, which calls drawContent to record
 * or inline-draw the view's own content.
 */
interface StereoView {

    val delegate: Delegate

    /**
     * Draws the view's own content, without the stereo handling of its draw.
     */
    fun drawContent(canvas: Canvas)

    enum class Eye { Left, Right }

    /**
     * How the view's content packs the eyes; scale blows one eye's part of the content up to the
     * view's size.
     */
    enum class Stereo(val scale: PointF) {
        Mono(PointF(1f, 1f)),
        LeftRight(PointF(2f, 1f)),
        TopBottom(PointF(1f, 2f)),
        MultiView(PointF(2f, 1f)),
    }

    /**
     * Holds stereo logic to be reused across different View implementations.
     */
    class Delegate(
        private val stereoView: View,
        val layerController: StereoLayer.LayerController,
    ) : View.OnAttachStateChangeListener {

        /**
         * When true, isReversed swaps which half of the content each eye receives.
         */
        private var crossEyed = false

        /**
         * When a cutout would be drawn, this makes drawStereoView skip inline drawing entirely.
         */
        private var disableCutout = false

        /**
         * Chooses the content scale, which half of the recorded content each eye sees, and whether
         * the eye content provider is used; the setter redraws only when the value changes.
         */
        var stereo: Stereo = Stereo.Mono
            set(value) {
                if (field != value) {
                    field = value
                    invalidate()
                }
            }

        /**
         * Horizontal shift in pixels split between the eyes in opposite directions; for example 10
         * shifts the left eye by +5 and the right eye by -5.
         */
        private var disparity = 0f

        /**
         * Passed unchanged to the render state in reloadedRenderState.
         */
        private var popOut = 0

        /**
         * Size of the pop out blur layer relative to the view. Values above 1 enable the blur.
         */
        private var popOutBlur: Float = 1f

        /**
         * Passed unchanged to the render state in reloadedRenderState.
         */
        private var popOutParallax: Boolean = true

        /**
         * When true, both eyes draw the same recorded content, skipping blur regions and pop out.
         * After MIN_INLINE_DRAW_COUNT inline draws it also stops measureStereoLayer from marking
         * the view for stereo load.
         */
        private var forceMono = false

        /**
         * Setter redraws the view only when the value changes.
         */
        var keepAlpha = false
            set(value) {
                if (field != value) {
                    field = value
                    invalidate()
                }
            }

        /**
         * Forwarded to the render state on every successful reloadedRenderState.
         */
        private var borderRadius = 0f

        /**
         * Labels used to query blurProviderSource; while empty, no blur regions are collected and
         * no change listener is registered.
         */
        private var blurContextLabels: List<String> = emptyList()

        private var blurProviderSource: BlurProviderSource? = null

        var viewNeedsClip: ((View) -> Boolean)? = null

        /**
         * Set when StereoLayer.attach completes, and set to null when it fails; while null,
         * drawStereoView falls back to a full inline draw.
         */
        private var stereoLayer: StereoLayer? = null
        /**
         * When set, drawInline halves the canvas along the parent's packing axis so this view
         * fills one half of a LeftRight or TopBottom parent.
         */
        var attachedParent: Delegate? = null
        val attachedChildren: MutableSet<Delegate> = LinkedHashSet()

        /**
         * The markedForStereoLoad flag indicates that the view's content stereo renderables
         * loading step is scheduled to happen.
         *
         * This flag is computed by measuring the view's current position inside the layer against
         * the clipping rectangle of the view.
         */
        var markedForStereoLoad: Boolean = false
            private set

        /**
         * Indicates if the content has already been rendered as stereo.
         * This is *not* the opposite of `markedForStereoLoad`.
         */
        var didLoadStereo: Boolean = false
            private set

        /**
         * Number of consecutive draws of this StereoView as mono.
         */
        private var inlineDrawCount = 0L

        /**
         * Filled innermost-first by loadAncestors just before attaching to a layer, and cleared on
         * detach.
         */
        private val ancestors: Deque<View> = LinkedList()

        /**
         * Rebuilt by measureStereoLayer each pass; prevRenderableTransform keeps the last values
         * so changes can be detected.
         */
        val renderableTransform = StereoRenderableTransform()
        private val prevRenderableTransform = StereoRenderableTransform()

        /**
         * Exists only while popOutBlur is above 1; setPopOutBlur creates and discards it.
         */
        private var popOutBlurNode: RenderNode? = null

        /**
         * Holds either the view's own drawing at stereo scale, or both provider eyes side by side
         * at double width when forced mono.
         */
        private val stereoRenderNode = RenderNode("Delegate")

        // Provider actually used for drawing: the transforming provider if set, otherwise the source
        private var eyeContentProvider: StereoEyeContentProvider? = null

        // Low-level content provider, either wrapped internally by a transform pipeline or
        // the active eye content provider.
        private var sourceEyeContentProvider: StereoEyeContentProvider? = null

        // Optional transforming provider, takes precedence over sourceEyeContentProvider
        private var transformingEyeContentProvider: TransformingStereoEyeContentProvider? = null

        // Record of the content version that's been loaded into stereoRenderNode so we can
        // detect content updates.
        private var loadedEyeContentVersion: Long = Long.MIN_VALUE

        /**
         * Scratch rectangle reused for every provider draw call.
         */
        private val eyeContentDestination = RectF()

        /**
         * Rebuilt on each reloadedRenderState; insertion order is kept so each region maps to the
         * same blur node index on every frame.
         */
        private val stereoBlurRegions: MutableMap<BlurRegionProvider.BlurRegion, BlurRegionProvider> =
            LinkedHashMap()
        /**
         * Scratch paint, path and matrix reused for every blur region to avoid per-frame
         * allocation.
         */
        private val blurPaint = Paint()
        private val blurPath = Path()
        private val blurTempMatrix = Matrix()
        /**
         * Blur nodes per eye, grown on demand and reused by index; they are dropped on detach.
         */
        private val stereoBlurNodesLeftEye: MutableList<RenderNode> = ArrayList()
        private val stereoBlurNodesRightEye: MutableList<RenderNode> = ArrayList()

        val holder: View = stereoView

        // Set when the stereo content must be reloaded on the next measure
        private var isStereoInvalidated = false

        /**
         * Each chain rotates three StereoRenderable items; updateRenderable loads this delegate
         * into the transformed chain, and the layer renders its newest item for each eye.
         */
        val stereoRenderableChain = RenderChain { StereoRenderable() }
        val transformedRenderableChain = RenderChain { StereoRenderable() }

        /**
         * If stereo content is already loaded, clearing didLoadStereo forces a reload. Otherwise
         * the flag is set so that the next measure reports a change.
         */
        private val blurRegionChangeListener = BlurProviderSource.BlurRegionChangeListener {
            if (didLoadStereo) {
                clearStereoDraw()
            } else {
                isStereoInvalidated = true
                invalidate()
            }
        }

        /**
         * setWillNotDraw(false) is required so the view's draw pass runs; the attach listener
         * drives layer attach and detach.
         */
        init {
            stereoView.setWillNotDraw(false)
            stereoView.addOnAttachStateChangeListener(this)
        }

        /**
         * Used by measureStereoLayer and reloadedRenderState to tell whether the view's drawing
         * changed.
         */
        private val isDirty: Boolean
            get() = holder.isDirty

        private fun invalidate() {
            holder.invalidate()
        }

        private val width: Int
            get() = holder.width

        private val height: Int
            get() = holder.height

        /**
         * Records one eye into a node supplied by the render state. The node is enlarged by
         * (popOutBlur - 1) / 2 of the view size on each side; for example popOutBlur 1.5 and width
         * 200 give extraWidth 50 and a node spanning -50 to 250.
         */
        private fun loadEyeRenderNode(node: RenderNode, eye: Eye) {
            val scale = stereo.scale

            // Extend the node so the pop out blur can spill over the view bounds
            val extraRatio = (popOutBlur - 1f) / 2f
            val extraWidth = (width * extraRatio).toInt()
            val extraHeight = (height * extraRatio).toInt()

            node.setPosition(
                -extraWidth,
                -extraHeight,
                width + extraWidth,
                height + extraHeight
            )
            // endRecording sits in the finally block, so the node is closed even on the early
            // return in the forceMono branch.
            val canvas = node.beginRecording()

            // Keeps the view's origin at the view's own position inside the enlarged node.
            canvas.translate(extraWidth.toFloat(), extraHeight.toFloat())
            try {
                // Forced mono draws the recorded node unshifted for both eyes, without disparity,
                // blur regions or pop out.
                if (forceMono) {
                    // Clip to source region
                    canvas.clipRect(0, 0, width, height)

                    canvas.scale(scale.x, scale.y)
                    canvas.drawRenderNode(stereoRenderNode)
                    return
                }

                // Clip to source region
                canvas.save()
                canvas.clipRect(0, 0, width, height)

                drawEyeSource(canvas, scale, eye)
                canvas.restore()

                // Drawn after restore, so each blur region sets its own clip over the eye content.
                applyBlurToStereoContent(canvas, scale, eye)

                // Draw pop out in front (if any)
                if (popOutBlurNode?.hasDisplayList() == true) {
                    canvas.save()
                    // The pop-out node covers the whole enlarged area, so the offset is undone
                    // first.
                    canvas.translate(-extraWidth.toFloat(), -extraHeight.toFloat())

                    // The pop-out node is width / 1.75 wide; scaling by popOutBlur × 1.75 makes it
                    // popOutBlur view widths wide. With 1.5 that is 1.5 × width, exactly the
                    // enlarged node.
                    val popFactor = popOutBlur * POP_OUT_BLUR_LAYER_DOWNSCALE
                    canvas.scale(popFactor, popFactor)

                    popOutBlurNode?.let { canvas.drawRenderNode(it) }
                    canvas.restore()
                }
            } finally {
                node.endRecording()
            }
        }

        /**
         * True for the left eye when cross-eyed and for the right eye when not, so getContentEye
         * normally maps each eye to itself and swaps them when cross-eyed.
         */
        private fun isReversed(eye: Eye) =
            (eye == Eye.Left && crossEyed) || (eye == Eye.Right && !crossEyed)

        private fun getContentEye(eye: Eye): Eye =
            if (isReversed(eye)) Eye.Right else Eye.Left

        private fun drawEyeSource(
            canvas: Canvas,
            scale: PointF,
            eye: Eye,
        ) {
            // A provider is active only for MultiView with stereo content; in that case each eye
            // is drawn directly from the provider into the view bounds.
            val eyeContentProvider = activeEyeContentProvider
            if (eyeContentProvider != null) {
                eyeContentDestination.set(0f, 0f, width.toFloat(), height.toFloat())

                val contentEye = getContentEye(eye)

                // A transforming provider draws its background before the disparity shift, so the
                // background stays aligned for both eyes.
                if (eyeContentProvider is TransformingStereoEyeContentProvider) {
                    eyeContentProvider.drawBackground(canvas, contentEye, eyeContentDestination)

                    // Only the eye content is shifted by the disparity, not the background
                    if (disparity != 0f) {
                        val eyeShift = if (eye == Eye.Left) disparity / 2 else -disparity / 2
                        canvas.translate(eyeShift, 0f)
                    }

                    eyeContentProvider.drawEyeContent(canvas, contentEye, eyeContentDestination, false)
                } else {
                    if (disparity != 0f) {
                        val eyeShift = if (eye == Eye.Left) disparity / 2 else -disparity / 2
                        canvas.translate(eyeShift, 0f)
                    }

                    eyeContentProvider.drawEyeContent(canvas, contentEye, eyeContentDestination)
                }
                return
            }

            // Move the other half of the recorded content into view
            when {
                // The translation comes before canvas.scale, so it moves one view height (or
                // width) in view units and brings the second recorded half into the visible
                // 0..width by 0..height region.
                stereo == Stereo.TopBottom && (eye == Eye.Right && !crossEyed || isReversed(eye)) -> {
                    canvas.translate(0f, -height.toFloat())
                }
                (stereo == Stereo.LeftRight || stereo == Stereo.MultiView) &&
                    (eye == Eye.Right && !crossEyed || isReversed(eye)) -> {
                    canvas.translate(-width.toFloat(), 0f)
                }
            }

            if (disparity != 0f) {
                val eyeShift = if (eye == Eye.Left) disparity / 2 else -disparity / 2
                canvas.translate(eyeShift, 0f)
            }

            // Scales the recorded content by the stereo scale before it is drawn.
            canvas.scale(scale.x, scale.y)

            canvas.drawRenderNode(stereoRenderNode)
        }

        /**
         * Mono fallback that draws the view's own content directly on the window canvas,
         * optionally punching a transparent cutout.
         */
        private fun drawInline(
            canvas: Canvas,
            clipped: Boolean,
            fullDraw: Boolean,
        ) {
            // invoke before any transformation applies
            canvas.save()

            val attachedParent = attachedParent
            if (attachedParent != null) {
                when (attachedParent.stereo) {
                    Stereo.LeftRight -> canvas.scale(0.5f, 1f)
                    Stereo.TopBottom -> canvas.scale(1f, 0.5f)
                    else -> Unit
                }
            }

            // Clip to source region
            canvas.clipRect(0, 0, width, height)

            // Scale up the source canvas
            val scale = stereo.scale
            canvas.scale(scale.x, scale.y)

            canvas.save()

            // Software canvases always get the full draw; only hardware canvases are reduced to
            // the single center pixel.
            if (!fullDraw) {
                if (canvas.isHardwareAccelerated) {
                    // Without a full draw only a single pixel at the center is drawn
                    val sx: Int = width / 2
                    val sy: Int = height / 2
                    canvas.clipRect(sx, sy, sx + 1, sy + 1)
                }
            }

            (stereoView as StereoView).drawContent(canvas)

            canvas.restore()

            // holder.alpha is in 0..1, so at alpha 0.5 the drawn pixels lose only half their
            // alpha.
            if (clipped && canvas.isHardwareAccelerated) {
                // We use DST_OUT to change the alpha of the pixels that have been drawn so far
                // to transparent.
                canvas.drawColor(Color.argb(holder.alpha, 0f, 0f, 0f), PorterDuff.Mode.DST_OUT)
            }
            // Restores the first save, undoing the parent scale, the clip and the stereo scale.
            canvas.restore()
        }

        /**
         * A cutout is needed for a top-level view that is attached to a background layer.
         */
        private fun layerNeedsCutout(): Boolean {
            // Nested views draw through their parent, so only the top-level view on a
            // background-origin layer needs a cutout.
            return attachedParent == null &&
                    stereoLayer != null &&
                    layerController.origin == StereoLayer.LayerOrigin.BACKGROUND
        }

        private fun attachToStereoLayer() {
            // Without a layer name the view stays unattached and is drawn inline.
            if (layerController.layerName == null) {
                Log.e(TAG, "attachToStereoLayer: need a valid layerName of the StereoLayer")
                return
            }
            // When already attached, only the load flags are reset, so the next measure reloads
            // stereo content.
            if (stereoLayer != null) {
                resetLayer()
                return
            }
            // Ancestors must be loaded before attach. A failed attach future is turned into null,
            // which leaves stereoLayer unset.
            loadAncestors()
            StereoLayer.attach(this)
                .exceptionally { null }
                .thenAccept { layer -> stereoLayer = layer }
        }

        // Collects the holder and all of its View ancestors, innermost first
        private fun loadAncestors() {
            ancestors.clear()
            ancestors.add(holder)
            while (true) {
                // Stops at the first parent that is not a View, such as the window root.
                val parent = ancestors.peekLast()?.parent as? View ?: return
                ancestors.add(parent)
            }
        }

        /**
         * Clearing both flags makes the next measure see a change and report a reload.
         */
        private fun resetLayer() {
            markedForStereoLoad = false
            didLoadStereo = false
            invalidate()
        }

        private fun detachFromStereoLayer() {
            // Does nothing when not attached, so repeated detach calls are harmless.
            if (stereoLayer != null) {
                ancestors.clear()
                StereoLayer.detach(this)
                stereoLayer = null
            }
        }

        private fun applyEyeContentProvider() {
            val transformingEyeContentProvider = transformingEyeContentProvider
            // A transforming provider wraps the source, so the source is re-bound to it whenever
            // either provider changes.
            val provider: StereoEyeContentProvider? = if (transformingEyeContentProvider != null) {
                transformingEyeContentProvider.setSource(sourceEyeContentProvider)
                transformingEyeContentProvider
            } else {
                sourceEyeContentProvider
            }
            // Resetting the loaded version makes reloadedRenderState re-record when the new
            // provider reports a different version.
            if (eyeContentProvider !== provider) {
                eyeContentProvider = provider
                loadedEyeContentVersion = Long.MIN_VALUE
            }

            // Ensure the content provider is updated
            isStereoInvalidated = true
            invalidate()
        }

        // Collects the blur regions that overlap this view on screen
        private fun prepareBlurForStereo() {
            // Cleared first, so regions from an earlier pass never linger when labels, the source
            // or its providers are missing.
            stereoBlurRegions.clear()
            if (blurContextLabels.isEmpty()) {
                return
            }
            val blurProviderSource = blurProviderSource ?: return
            val providers = blurProviderSource.getProviders(blurContextLabels)
            if (providers.isEmpty()) {
                return
            }
            val location = IntArray(2)
            holder.getLocationOnScreen(location)
            val viewBounds = RectF(
                location[0].toFloat(),
                location[1].toFloat(),
                location[0].toFloat() + width,
                location[1].toFloat() + height
            )
            for (provider in providers) {
                for (region in provider.blurRegions) {
                    val regionBounds = RectF()
                    // The region rect is mapped through its transform into screen space and
                    // compared with the view's on-screen bounds.
                    region.transformMatrix.mapRect(regionBounds, region.rect)
                    if (RectF.intersects(viewBounds, regionBounds)) {
                        stereoBlurRegions[region] = provider
                    }
                }
            }
        }

        /**
         * For each overlapping region, the eye content is recorded again into a node with the
         * region's blur effect, then drawn over the eye clipped to the region shape.
         */
        private fun applyBlurToStereoContent(canvas: Canvas, scale: PointF, eye: Eye) {
            if (stereoBlurRegions.isEmpty()) {
                return
            }
            val location = IntArray(2)
            holder.getLocationOnScreen(location)
            val screenX = location[0].toFloat()
            val screenY = location[1].toFloat()
            val blurNodes = if (eye == Eye.Left) stereoBlurNodesLeftEye else stereoBlurNodesRightEye
            var index = 0
            for ((region, provider) in stereoBlurRegions) {
                // Grows the per-eye list so it has a node for each region index; existing nodes
                // are reused.
                while (blurNodes.size <= index) {
                    blurNodes.add(RenderNode("StereoBlur_${eye}_${blurNodes.size}"))
                }
                val node = blurNodes[index++]

                val regionBounds = RectF()
                region.transformMatrix.mapRect(regionBounds, region.rect)
                // The region's top edge relative to the view's top, passed to
                // createBlurRenderEffect.
                val regionTop = regionBounds.top - screenY
                node.setRenderEffect(region.createBlurRenderEffect(width, height, regionTop))
                node.setPosition(0, 0, width, height)

                // Record the eye content that will be blurred
                val blurCanvas = node.beginRecording()
                blurCanvas.clipRect(0, 0, width, height)
                drawEyeSource(blurCanvas, scale, eye)
                node.endRecording()

                // Opacity 0..1 becomes paint alpha 0..255; for example 0.6 gives 153.
                blurPaint.alpha = Math.round(region.blurOpacity * 255)
                blurPaint.blendMode = BlendMode.SRC_OVER
                // A compositing layer applies the paint alpha once to the whole blurred node
                // rather than to each draw in it.
                node.setUseCompositingLayer(true, blurPaint)

                // Map the blur region into the view's local coordinates
                blurPath.reset()
                blurPath.addRect(region.rect, Path.Direction.CW)
                // The region rect is mapped through the region transform, then through the
                // provider's inverted root transform if present, then shifted by the view's screen
                // position.
                blurTempMatrix.set(region.transformMatrix)
                val rootTransformMatrixInverted = provider.rootTransformMatrixInverted
                if (rootTransformMatrixInverted != null) {
                    blurTempMatrix.postConcat(rootTransformMatrixInverted)
                }
                blurTempMatrix.postTranslate(-screenX, -screenY)
                blurPath.transform(blurTempMatrix)

                // Undo the scaling of the view's own transform
                val viewMatrix = holder.matrix
                // Cancels the view's own scale. A view scaled 2x maps a width of 100 to 200, so
                // the path is scaled by 0.5; zero-size mapped bounds skip this step.
                if (!viewMatrix.isIdentity) {
                    val localBounds = RectF(0f, 0f, width.toFloat(), height.toFloat())
                    val mappedBounds = RectF()
                    viewMatrix.mapRect(mappedBounds, localBounds)
                    val mappedWidth = mappedBounds.width()
                    val mappedHeight = mappedBounds.height()
                    if (mappedWidth > 0f && mappedHeight > 0f) {
                        blurTempMatrix.reset()
                        blurTempMatrix.setScale(width / mappedWidth, height / mappedHeight)
                        blurPath.transform(blurTempMatrix)
                    }
                }

                canvas.save()
                canvas.clipRect(0, 0, width, height)
                canvas.clipPath(blurPath)
                canvas.drawRenderNode(node)
                canvas.restore()
            }
        }

        /**
         * Computes whether the stereo content of this view should be loaded for the layer.
         * @returns True if the view's stereo renderables need to be reloaded.
         */
        fun measureStereoLayer(viewTransform: ViewTransform, layerBounds: RectF): Boolean {
            // Copies the last pass's values so the end of this method can tell whether anything
            // moved.
            prevRenderableTransform.contentRect.set(renderableTransform.contentRect)
            prevRenderableTransform.clipRect.set(renderableTransform.clipRect)
            prevRenderableTransform.contentTransform.set(renderableTransform.contentTransform)
            prevRenderableTransform.containerAlpha = renderableTransform.containerAlpha

            renderableTransform.contentRect.set(0f, 0f, width.toFloat(), height.toFloat())

            // Identity transforms only need the content rect mapped; otherwise the full transform
            // matrix is computed.
            if (viewTransform.isIdentity) {
                // Fast path for an untransformed view
                viewTransform.mapContentRect(renderableTransform.contentRect)
                renderableTransform.contentTransform.reset()
            } else {
                viewTransform.mapContentTransform(renderableTransform.contentTransform)
            }
            // Ratio of mapped size to view size; for example a width of 100 mapped to 150 gives
            // 1.5.
            renderableTransform.contentScale.set(
                renderableTransform.contentRect.width() / width,
                renderableTransform.contentRect.height() / height
            )

            viewTransform.mapClipRect(renderableTransform.clipRect)
            // Uses the clip rect, so content clipped fully outside the layer counts as not
            // touching.
            val touchingLayer = RectF.intersects(layerBounds, renderableTransform.clipRect)

            renderableTransform.containerAlpha = viewTransform.containerAlpha

            // Background-layer cutouts depend on containerAlpha, so an alpha change needs a redraw
            // of the inline view.
            if (prevRenderableTransform.containerAlpha != renderableTransform.containerAlpha &&
                layerController.origin == StereoLayer.LayerOrigin.BACKGROUND) {
                invalidate()
            }

            // Since && binds tighter than ||, stereo is hidden when forced mono has drawn inline
            // at least MIN_INLINE_DRAW_COUNT times, or when the container is fully transparent.
            val stereoVisible = touchingLayer &&
                    !(forceMono && inlineDrawCount >= MIN_INLINE_DRAW_COUNT ||
                            renderableTransform.containerAlpha == 0.0f)

            val prevMarkedForStereoLoad = markedForStereoLoad
            markedForStereoLoad = stereoVisible
            // Leaving stereo clears didLoadStereo, so drawStereoView goes back to full inline
            // drawing.
            if (!markedForStereoLoad) {
                didLoadStereo = false
            }

            // Entered or left the layer bounds
            if (prevMarkedForStereoLoad != markedForStereoLoad) {
                // This early return leaves isStereoInvalidated set, so a later pass still sees it.
                return true
            }

            // Any change to the view's drawing, geometry, clip, alpha or an explicit invalidation
            // counts as changed.
            val contentsUnchanged =
                !isDirty &&
                prevRenderableTransform.contentRect == renderableTransform.contentRect &&
                prevRenderableTransform.clipRect == renderableTransform.clipRect &&
                prevRenderableTransform.contentTransform == renderableTransform.contentTransform &&
                prevRenderableTransform.containerAlpha == renderableTransform.containerAlpha &&
                !isStereoInvalidated

            // The invalidation flag is consumed here, so it triggers at most one reload.
            isStereoInvalidated = false
            return markedForStereoLoad && !contentsUnchanged
        }

        /**
         * Forces the next measure to reload stereo content and redraws the inline view.
         */
        fun clearStereoDraw() {
            didLoadStereo = false
            invalidate()
        }

        /**
         * didLoad is read before the load, so a post-invalidate happens only on the first load
         * after a reset, switching drawing from full inline to reduced or cutout. postInvalidate
         * can be called off the UI thread.
         */
        fun updateRenderable(needsDraw: Boolean) {
            val didLoad = didLoadStereo
            if (needsDraw) {
                transformedRenderableChain.load(this)
                didLoadStereo = true
            }

            if (!didLoad) {
                holder.postInvalidate()
            }
        }

        /** The method is called every time the backing stereo content is re-recorded.
         * @returns False if nothing needed to be recorded again. */
        fun reloadedRenderState(renderState: StereoRenderState): Boolean {
            // Blur regions are collected before the skip check, so any overlapping region forces a
            // re-record.
            prepareBlurForStereo()

            val eyeContentProvider = activeEyeContentProvider
            // MIN_VALUE without a provider; it matches the reset value of loadedEyeContentVersion.
            val contentVersion = eyeContentProvider?.getContentVersion() ?: Long.MIN_VALUE

            val eyeContentUpdate = eyeContentProvider != null &&
                    contentVersion != loadedEyeContentVersion

            // This local shadows the field: it is true whenever no provider is active. Later code
            // uses this.forceMono for the field.
            val forceMono = eyeContentProvider == null || forceMono
            // Skips re-recording when nothing is dirty, there is no new provider version, the mono
            // node already holds content (or the provider draws stereo directly), and no blur
            // regions overlap.
            if (!isDirty && !eyeContentUpdate && (!forceMono || stereoRenderNode.hasDisplayList()) &&
                stereoBlurRegions.isEmpty()) {
                return false
            }

            // Record the rendered content of the view into a hardware accelerated RenderNode.
            val scale = stereo.scale

            // With an active provider and forced mono, both eyes are packed into a double-width
            // node: left at 0..width, right at width..2×width.
            if (eyeContentProvider != null && forceMono) {
                stereoRenderNode.setPosition(0, 0, width * 2, height)

                val canvas = stereoRenderNode.beginRecording()
                eyeContentDestination.set(0f, 0f, width.toFloat(), height.toFloat())
                eyeContentProvider.drawEyeContent(canvas, Eye.Left, eyeContentDestination)

                eyeContentDestination.set(width.toFloat(), 0f, (width * 2).toFloat(), height.toFloat())
                eyeContentProvider.drawEyeContent(canvas, Eye.Right, eyeContentDestination)

                stereoRenderNode.endRecording()
            } else if (eyeContentProvider == null) {
                stereoRenderNode.setPosition(0, 0, width * scale.x.toInt(), height * scale.y.toInt())

                val canvas = stereoRenderNode.beginRecording()
                (stereoView as StereoView).drawContent(canvas)

                stereoRenderNode.endRecording()
            }

            val popOutBlurNode = popOutBlurNode
            if (popOutBlurNode != null) {
                val drawFromProvider = eyeContentProvider != null && !this.forceMono

                // The content is drawn on a grid of blurSteps cells per side
                val blurSteps = max((popOutBlur / POP_OUT_FEATHER_SCALE).roundToInt(), 1)
                // The pop-out layer is the view downscaled by 1.75; for example a width of 350
                // gives 200.
                val layerWidth = width / POP_OUT_BLUR_LAYER_DOWNSCALE
                val layerHeight = height / POP_OUT_BLUR_LAYER_DOWNSCALE
                val steps = blurSteps.toFloat()

                // Blur radius is half a grid cell; with layerWidth 200 and 30 steps it is about
                // 3.33.
                val radiusX = layerWidth * 0.5f / steps
                val radiusY = layerHeight * 0.5f / steps

                // Skips setting the effect when a zero-size view would give a zero or non-finite
                // radius.
                if (radiusX > 0 && radiusY > 0 &&
                    abs(radiusX) <= Float.MAX_VALUE &&
                    abs(radiusY) <= Float.MAX_VALUE
                ) {
                    val blurEffect = RenderEffect.createBlurEffect(
                        radiusX,
                        radiusY,
                        Shader.TileMode.CLAMP
                    )
                    if (blurEffect != null) {
                        popOutBlurNode.setRenderEffect(blurEffect)
                    }
                }

                popOutBlurNode.setPosition(0, 0, layerWidth.roundToInt(), layerHeight.roundToInt())
                val canvas = popOutBlurNode.beginRecording()

                // Clear the pop out to transparent
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

                // Canvas units are now grid cells, each layerWidth / steps pixels.
                canvas.scale(layerWidth / steps, layerHeight / steps)

                if (drawFromProvider || stereoRenderNode.hasDisplayList()) {
                    // Keep a ring of one cell around the content
                    canvas.save()
                    // Clipping to cells 1..blurSteps-1 leaves an empty one-cell ring, so with 30
                    // steps the content fills 28 cells.
                    val innerEdge = blurSteps - 1
                    canvas.clipRect(1, 1, innerEdge, innerEdge)
                    canvas.translate(1f, 1f)

                    val contentSize = (blurSteps - 2).toFloat()
                    if (drawFromProvider) {
                        // From the provider, only the left-eye content is used for the pop out.
                        canvas.scale(contentSize / width, contentSize / height)
                        drawEyeSource(canvas, scale, Eye.Left)
                    } else {
                        // The recorded node is at stereo scale, so the stereo scale is applied
                        // again when it is fitted into the content cells.
                        canvas.scale(scale.x * contentSize / width, scale.y * contentSize / height)
                        canvas.drawRenderNode(stereoRenderNode)
                    }
                    canvas.restore()
                }

                // Returns to view-pixel units; the net scale is now layerWidth / width, that is 1
                // / 1.75.
                canvas.scale(steps / width, steps / height)

                // Clear the center of the pop out mask
                val fr = (1 - (0.9f / popOutBlur)) / 2
                val destRect = RectF(0f, 0f, width.toFloat(), height.toFloat())
                destRect.inset(width * fr, height * fr)
                canvas.clipRect(destRect)
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                popOutBlurNode.endRecording()
            }

            // The callback is stored on the render state; later it records the per-eye nodes using
            // the state set up above.
            renderState.setPopOut(popOut)
            renderState.setPopOutParallax(popOutParallax)
            renderState.setBorderRadius(borderRadius)
            renderState.setLoadRenderNodes { node, eye ->
                loadEyeRenderNode(node, eye)
            }

            // Track the updated content version
            loadedEyeContentVersion = contentVersion

            return true
        }

        /**
         * Returns the provider only for MultiView with stereo content, so all other cases use the
         * recorded view content.
         */
        internal val activeEyeContentProvider: StereoEyeContentProvider?
            get() {
                val eyeContentProvider = eyeContentProvider ?: return null

                // Only MultiView with stereo content uses the provider, otherwise fall back
                // to the recorded content
                if (stereo == Stereo.MultiView && eyeContentProvider.hasStereoContent()) {
                    return eyeContentProvider
                }

                return null
            }

        /**
         * Draws the inline (mono) version of the view, or nothing while the layer renders it in
         * stereo.
         */
        fun drawStereoView(canvas: Canvas) {
            try {
                val stereoLayer = stereoLayer
                if (stereoLayer == null) {
                    // Without a layer, the view is drawn fully and the count is set to the
                    // threshold, so a forced-mono view that later attaches is not marked for
                    // stereo.
                    drawInline(canvas, false, true)
                    inlineDrawCount = MIN_INLINE_DRAW_COUNT
                    return
                }

                // A cutout is drawn only once stereo has loaded for a visible, non-mono, top-level
                // view on a background layer.
                val clipped = layerNeedsCutout() && !forceMono && didLoadStereo &&
                        renderableTransform.containerAlpha > 0.0f
                val skipInline = clipped && disableCutout

                // While the layer is loading stereo, or the cutout is disabled, no inline draw
                // happens and the count restarts.
                if (!stereoLayer.isLoadingStereo() && !skipInline) {
                    // Draws fully until stereo has loaded or when mono; otherwise it draws only
                    // the single center pixel.
                    drawInline(canvas, clipped, !didLoadStereo || forceMono)
                    // Cutout draws restart the count; other inline draws add to it toward
                    // MIN_INLINE_DRAW_COUNT.
                    if (layerNeedsCutout() && clipped) {
                        inlineDrawCount = 0L
                    } else {
                        inlineDrawCount += 1L
                    }
                } else {
                    inlineDrawCount = 0L
                }
            } finally {
                // This runs even after the early inline return, so a marked view keeps requesting
                // layer redraws and reloads on every draw.
                if (markedForStereoLoad) {
                    this.stereoLayer?.invalidate()

                    // force reload
                    isStereoInvalidated = true
                }
            }
        }

        override fun onViewAttachedToWindow(v: View) {
            // Any failure here is logged, and the view keeps rendering inline as mono.
            try {
                attachToStereoLayer()
                if (blurContextLabels.isNotEmpty()) {
                    blurProviderSource?.addBlurRegionChangeListener(blurRegionChangeListener)
                }
            } catch (e: Exception) {
                Log.e(
                    TAG,
                    "Failed to attach to StereoLayer. The component will be rendered as mono on the main window",
                    e
                )
            }
        }

        override fun onViewDetachedFromWindow(v: View) {
            // Nodes are dropped here, so blur nodes are created again on the next blurred draw.
            detachFromStereoLayer()
            blurProviderSource?.removeBlurRegionChangeListener(blurRegionChangeListener)
            stereoBlurRegions.clear()
            stereoBlurNodesLeftEye.clear()
            stereoBlurNodesRightEye.clear()
        }

        fun setBoundLayerName(layerName: String?) {
            // Null is ignored; setting the same name while attached is allowed, but a different
            // name throws.
            if (layerName == null) {
                return
            }
            if (stereoLayer != null && layerName != layerController.layerName) {
                throw IllegalStateException(
                    "Delegate.setBoundLayerName: layerName cannot be changed while attached to another layer"
                )
            }
            layerController.layerName = layerName
        }

        fun setOrigin(layerOrigin: StereoLayer.LayerOrigin) {
            // A different origin while attached throws; the same origin is accepted.
            if (stereoLayer != null && layerOrigin != layerController.origin) {
                throw IllegalStateException(
                    "Delegate.setOrigin: origin cannot be changed while attached to another layer"
                )
            }
            layerController.origin = layerOrigin
        }

        fun setBufferDepth(depth: Float) {
            // A different depth while attached throws; the same depth is accepted.
            if (stereoLayer != null && depth != layerController.bufferDepthPixels) {
                throw IllegalStateException(
                    "Delegate.setBufferDepth: depth cannot be changed while attached to another layer"
                )
            }
            layerController.bufferDepthPixels = depth
        }

        fun setForceMono(forceMono: Boolean) {
            if (this.forceMono != forceMono) {
                this.forceMono = forceMono
                invalidate()
            }
        }

        fun setDisparity(disparity: Float) {
            if (this.disparity != disparity) {
                this.disparity = disparity
                invalidate()
            }
        }

        fun setPopOut(popOut: Int) {
            if (this.popOut != popOut) {
                this.popOut = popOut
                invalidate()
            }
        }

        fun setPopOutParallax(popOutParallax: Boolean) {
            if (this.popOutParallax != popOutParallax) {
                this.popOutParallax = popOutParallax
                invalidate()
            }
        }

        fun setPopOutBlur(popOutBlur: Float) {
            if (this.popOutBlur != popOutBlur) {
                // True only when the value crosses the threshold of 1: above it a node is created,
                // at or below it the node is discarded.
                val updatePopOutNode = popOutBlur > 1 != (popOutBlurNode != null)
                if (updatePopOutNode) {
                    if (popOutBlur > 1) {
                        popOutBlurNode = RenderNode("StereoViewPopOutBlur")
                    } else {
                        popOutBlurNode?.discardDisplayList()
                        popOutBlurNode = null
                    }
                }
                // Stored clamped, so 0.5 is kept as 1, which loadEyeRenderNode treats as no extra
                // border.
                this.popOutBlur = max(popOutBlur, 1f)
                invalidate()
            }
        }

        fun setDisableCutout(disableCutout: Boolean) {
            if (this.disableCutout != disableCutout) {
                this.disableCutout = disableCutout
                invalidate()
            }
        }

        /**
         * Override generating eye content from the recorded view with a provider. Pass null to
         * return to the recorded view. By default content is the recorded view.
         */
        fun setEyeContentProvider(provider: StereoEyeContentProvider?) {
            // Compared by identity, so passing the same instance again does not trigger a reload.
            if (sourceEyeContentProvider !== provider) {
                sourceEyeContentProvider = provider

                applyEyeContentProvider()
            }
        }

        /**
         * Convert a source eye content provider to a full transformation pipeline. Pass null to
         * return to the raw provider pipeline.
         */
        fun setTransformingEyeContentProvider(provider: TransformingStereoEyeContentProvider?) {
            if (transformingEyeContentProvider !== provider) {
                // The old transforming provider is unbound from its source before it is replaced.
                transformingEyeContentProvider?.setSource(null)

                transformingEyeContentProvider = provider
                applyEyeContentProvider()
            }
        }

        fun invalidateStereoContent() {
            isStereoInvalidated = true
            invalidate()
        }

        fun setCrossEyed(crossEyed: Boolean) {
            if (this.crossEyed != crossEyed) {
                this.crossEyed = crossEyed
                invalidate()
            }
        }

        fun setBorderRadius(borderRadius: Float) {
            if (this.borderRadius != borderRadius) {
                this.borderRadius = borderRadius
                invalidate()
            }
        }

        fun setBlurContextLabels(blurContextLabels: List<String>?) {
            // Null is treated as an empty list.
            val labels = blurContextLabels ?: emptyList()
            if (this.blurContextLabels != labels) {
                val wasEmpty = this.blurContextLabels.isEmpty()
                val isEmpty = labels.isEmpty()
                this.blurContextLabels = labels

                // Only listen for blur region changes while there are labels to match
                val blurProviderSource = blurProviderSource
                // The listener is added or removed only on an empty/non-empty change while
                // attached; attach and detach handle the rest.
                if (holder.isAttachedToWindow && blurProviderSource != null) {
                    if (wasEmpty && !isEmpty) {
                        blurProviderSource.addBlurRegionChangeListener(blurRegionChangeListener)
                    } else if (!wasEmpty && isEmpty) {
                        blurProviderSource.removeBlurRegionChangeListener(blurRegionChangeListener)
                    }
                }

                // Display lists are discarded but the nodes are kept for reuse.
                if (isEmpty) {
                    stereoBlurRegions.clear()
                    for (node in stereoBlurNodesLeftEye) {
                        node.discardDisplayList()
                    }
                    for (node in stereoBlurNodesRightEye) {
                        node.discardDisplayList()
                    }
                }

                isStereoInvalidated = true
                invalidate()
            }
        }

        fun setBlurProviderSource(blurProviderSource: BlurProviderSource?) {
            val previousSource = this.blurProviderSource
            if (previousSource === blurProviderSource) {
                return
            }

            // The listener is moved from the old source to the new one only while it should
            // currently be registered.
            val listening = holder.isAttachedToWindow && blurContextLabels.isNotEmpty()
            if (listening && previousSource != null) {
                previousSource.removeBlurRegionChangeListener(blurRegionChangeListener)
            }

            this.blurProviderSource = blurProviderSource

            if (listening && blurProviderSource != null) {
                blurProviderSource.addBlurRegionChangeListener(blurRegionChangeListener)
            }

            isStereoInvalidated = true
            invalidate()
        }

        companion object {
            private const val TAG = "StereoView.Delegate"
            /**
             * Downscale of the pop-out blur layer, grid cell size relative to popOutBlur, and the
             * number of inline draws before a forced-mono view stops being marked for stereo.
             */
            private const val POP_OUT_BLUR_LAYER_DOWNSCALE = 1.75f
            private const val POP_OUT_FEATHER_SCALE = 0.05f
            private const val MIN_INLINE_DRAW_COUNT = 2L
        }
    }
}
