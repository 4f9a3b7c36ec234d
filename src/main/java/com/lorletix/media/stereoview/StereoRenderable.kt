package com.lorletix.media.stereoview

import android.graphics.Path
import android.graphics.RectF
import java.util.WeakHashMap

/**
 * An item of a delegate's render chain. load takes the Delegate: it lets the delegate set up the
 * render state, records both eye nodes and keeps a copy of the delegate's transform. renderLocked
 * takes the StereoRenderParams of one eye and draws that eye's node where the view sits in the
 * layer.
 */
class StereoRenderable : RenderChainItem {
    private val state = StereoRenderState()
    private var loaded = false
    private val transform = StereoRenderableTransform()
    private val clipPath = Path()

    override fun load(payload: Any?) {
        val delegate = payload as StereoView.Delegate
        if (delegate.reloadedRenderState(state)) {
            lastLoadedStates[delegate] = state
        } else {
            // Nothing was recorded again, so this item takes the settings of the last one that was.
            lastLoadedStates[delegate]?.let { if (it !== state) state.set(it) }
        }
        loaded = state.loadRenderNodes()

        val source = delegate.renderableTransform
        transform.contentRect.set(source.contentRect)
        transform.contentScale.set(source.contentScale)
        transform.clipRect.set(source.clipRect)
        transform.contentTransform.set(source.contentTransform)
        transform.containerAlpha = source.containerAlpha
    }

    override fun renderLocked(payload: Any?) {
        val params = payload as StereoRenderParams
        val eye = params.eyeCoord?.eye ?: return
        val target = params.canvas ?: return
        if (!loaded) {
            return
        }
        val node = state.getNode(eye)
        val contentRect = transform.contentRect

        target.save()
        // A view that its ancestors cut is clipped to what they leave; a whole view keeps the
        // pop out border that its nodes draw beyond it.
        val bounds = RectF(0f, 0f, contentRect.width(), contentRect.height())
        transform.contentTransform.mapRect(bounds)
        bounds.offset(contentRect.left, contentRect.top)
        if (!transform.clipRect.contains(bounds)) {
            target.clipRect(transform.clipRect)
        }
        target.translate(contentRect.left, contentRect.top)
        target.concat(transform.contentTransform)

        val radius = state.borderRadius
        if (radius > 0f) {
            clipPath.reset()
            clipPath.addRoundRect(
                0f, 0f, contentRect.width(), contentRect.height(), radius, radius, Path.Direction.CW
            )
            target.clipPath(clipPath)
        }
        if (state.popOutParallax && state.popOut != 0) {
            val shift = if (eye == StereoView.Eye.Left) state.popOut / 2f else -state.popOut / 2f
            target.translate(shift, 0f)
        }
        node.setAlpha(transform.containerAlpha)
        target.drawRenderNode(node)
        target.restore()
    }

    companion object {
        private val lastLoadedStates = WeakHashMap<StereoView.Delegate, StereoRenderState>()
    }
}
