package com.lorletix.media.stereoview

import android.app.Activity
import android.graphics.HardwareRenderer
import android.graphics.RectF
import android.graphics.RenderNode
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.View
import android.view.ViewTreeObserver
import com.lorletix.media.utils.MultiLayerManager
import com.lorletix.vrshell.multilayer.LayerStereoEnum
import java.util.concurrent.CompletableFuture

/**
 * One layer of the shell per activity and layer name, shared by the delegates bound to that name.
 * The shell layer comes from MultiLayerManager; once its Surface arrives the layer is sized for
 * both eyes side by side and shown. Each frame measures the top-level delegates against the
 * window, loads those that changed, and draws the left eye of each into the left half of the
 * layer's buffer and the right eye into the right half, through a HardwareRenderer. A frame runs
 * when invalidate asks for one and before each draw of the window.
 */
class StereoLayer private constructor(private val activity: Activity) {

    class LayerController(val activity: Activity) {
        var layerName: String? = null
        var origin: LayerOrigin = LayerOrigin.FOREGROUND
        var bufferDepthPixels: Float = 0f
    }

    enum class LayerOrigin { FOREGROUND, BACKGROUND }

    private val delegates = LinkedHashSet<StereoView.Delegate>()
    private val handler = Handler(Looper.getMainLooper())
    private val rootNode = RenderNode("StereoLayer")
    private val layerBounds = RectF()
    private var layer: MultiLayerManager.Layer? = null
    private var renderer: HardwareRenderer? = null
    private val ready = CompletableFuture<StereoLayer>()
    private var frameScheduled = false
    private val frame = Runnable {
        frameScheduled = false
        render()
    }

    /**
     * A frame also runs before each draw of the window, while the views that changed are still
     * marked dirty, so their content is recorded again.
     */
    private val preDraw = ViewTreeObserver.OnPreDrawListener {
        render()
        true
    }

    /**
     * True until the layer's Surface has been acquired and can be drawn into.
     */
    fun isLoadingStereo(): Boolean = renderer == null

    /**
     * Schedules one frame of the layer on the main thread; calls before it runs share it.
     */
    fun invalidate() {
        if (!frameScheduled) {
            frameScheduled = true
            handler.post(frame)
        }
    }

    private fun acquire(layer: MultiLayerManager.Layer) {
        if (this.layer != null) {
            return
        }
        this.layer = layer
        layer.surface.thenAccept { surface -> onSurface(layer, surface) }
    }

    private fun onSurface(layer: MultiLayerManager.Layer, surface: Surface) {
        if (this.layer !== layer) {
            return
        }
        val window = activity.window.decorView
        val metrics = activity.resources.displayMetrics
        val width = if (window.width > 0) window.width else metrics.widthPixels
        val height = if (window.height > 0) window.height else metrics.heightPixels
        layerBounds.set(0f, 0f, width.toFloat(), height.toFloat())
        rootNode.setPosition(0, 0, width * 2, height)
        layer.resize(width * 2, height, LayerStereoEnum.LEFT_RIGHT)
        layer.visibility(true)
        window.viewTreeObserver.addOnPreDrawListener(preDraw)
        renderer = HardwareRenderer().apply {
            setSurface(surface)
            setContentRoot(rootNode)
            isOpaque = false
        }
        invalidate()
        ready.complete(this)
    }

    private fun render() {
        val renderer = renderer ?: return
        val topLevel = delegates.filter { it.attachedParent == null }
        for (delegate in topLevel) {
            val needsDraw = delegate.measureStereoLayer(ViewTransform(delegate.holder), layerBounds)
            delegate.updateRenderable(needsDraw)
        }

        val width = layerBounds.width()
        val canvas = rootNode.beginRecording()
        try {
            for (eye in StereoView.Eye.values()) {
                canvas.save()
                if (eye == StereoView.Eye.Right) {
                    canvas.translate(width, 0f)
                }
                canvas.clipRect(layerBounds)
                val params = StereoRenderParams(canvas, EyeCoordinate(eye), surfaceBounds = layerBounds)
                for (delegate in topLevel) {
                    if (delegate.markedForStereoLoad) {
                        delegate.transformedRenderableChain.render(params)
                    }
                }
                canvas.restore()
            }
        } finally {
            rootNode.endRecording()
        }
        renderer.createRenderRequest().syncAndDraw()
    }

    private fun add(delegate: StereoView.Delegate) {
        // A view inside another StereoView of this layer draws through that view.
        var ancestor = delegate.holder.parent as? View
        while (ancestor != null) {
            val parent = (ancestor as? StereoView)?.delegate
            if (parent != null && parent in delegates) {
                delegate.attachedParent = parent
                parent.attachedChildren.add(delegate)
                break
            }
            ancestor = ancestor.parent as? View
        }
        delegates.add(delegate)
        invalidate()
    }

    private fun remove(delegate: StereoView.Delegate) {
        delegates.remove(delegate)
        delegate.attachedParent?.attachedChildren?.remove(delegate)
        delegate.attachedParent = null
        delegate.attachedChildren.forEach { it.attachedParent = null }
        delegate.attachedChildren.clear()
        invalidate()
    }

    private fun release() {
        layer?.visibility(false)
        layer = null
        handler.removeCallbacks(frame)
        activity.window.decorView.viewTreeObserver.removeOnPreDrawListener(preDraw)
        frameScheduled = false
        renderer?.destroy()
        renderer = null
    }

    companion object {
        private val layers = HashMap<Pair<Activity, String>, StereoLayer>()

        /**
         * Binds the delegate to the layer its controller names. Completes with the layer once its
         * Surface can be drawn into, and exceptionally when the layer cannot be had.
         */
        fun attach(delegate: StereoView.Delegate): CompletableFuture<StereoLayer> {
            return try {
                val controller = delegate.layerController
                val name = checkNotNull(controller.layerName) { "layerName unset" }
                val stereoLayer = layers.getOrPut(controller.activity to name) {
                    StereoLayer(controller.activity)
                }
                stereoLayer.add(delegate)
                MultiLayerManager.get(controller.activity).getLayer(name) { stereoLayer.acquire(it) }
                stereoLayer.ready
            } catch (e: Exception) {
                CompletableFuture.failedFuture(e)
            }
        }

        /**
         * Unbinds the delegate; the layer is hidden once no delegate is left on it.
         */
        fun detach(delegate: StereoView.Delegate) {
            val controller = delegate.layerController
            val key = controller.activity to (controller.layerName ?: return)
            val stereoLayer = layers[key] ?: return
            stereoLayer.remove(delegate)
            if (stereoLayer.delegates.isEmpty()) {
                layers.remove(key)
                stereoLayer.release()
            }
        }
    }
}
