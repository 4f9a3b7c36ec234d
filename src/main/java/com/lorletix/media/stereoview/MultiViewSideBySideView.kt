/*
 * Turns frames arriving on an ImageReader surface into on-screen stereo output. setVideoSize
 * creates the reader once and sends every new-image callback to a dedicated render thread. There,
 * drawLatestFrame wraps the newest frame's primary buffer, and any aux buffer split from it, as
 * hardware bitmaps. If a StereoView ancestor found at attach time is in MultiView mode, the pair
 * is stored as a versioned frame under directFrameLock, and the parent draws each eye through
 * drawEyeContent. Otherwise both halves are recorded into a RenderNode and drawn by a
 * HardwareRenderer that exists only while the SurfaceTexture is alive. Every path ends by
 * recycling the bitmaps and closing both buffers and the Image.
 */
package com.lorletix.media.stereoview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorSpace
import android.graphics.HardwareRenderer
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.RenderNode
import android.graphics.SurfaceTexture
import android.hardware.HardwareBuffer
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.AttributeSet
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewParent

import com.lorletix.media.multiview.MultiViewHardwareBuffer

import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

/**
 * TextureView that displays MultiView hardware-buffer frames received through an
 * ImageReader.
 *
 * Each frame's primary buffer (and the aux buffer of a MultiView frame) is wrapped
 * as a hardware Bitmap. When a parent StereoView is in MultiView mode, the eye
 * bitmaps are handed to it as direct per-eye content; otherwise they are drawn
 * side by side through a HardwareRenderer onto this view's surface.
 */
public class MultiViewSideBySideView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TextureView(context, attrs), StereoEyeContentProvider {
    public companion object {
        private val SRGB = ColorSpace.get(ColorSpace.Named.SRGB)

        // Maximum number of Images the ImageReader may hold at once.
        private const val MAX_BUFFERED_FRAMES = 6

        // Number of recent direct-stereo frames kept alive for drawing.
        private const val MAX_DIRECT_STEREO_RETAINED_FRAMES = 3

        /**
         * Static, so it can be called before any instance of the view exists.
         */
        @JvmStatic
        public fun preload() {
            MultiViewHardwareBuffer.preload()
        }
    }

    private val TAG = "MultiViewSbsView"
    /**
     * Written by setVideoSize and release, and read on the render thread by drawLatestFrame, hence
     * volatile.
     */
    @Volatile private var imageReader: ImageReader? = null
    /**
     * Null means the eye layout is still unknown; setVideoSize resets it so the next stream
     * detects its layout again.
     */
    @Volatile private var primaryIsLeftCached: Boolean? = null

    // Renderer state
    private var hardwareRenderer: HardwareRenderer? = null
    private val renderNode = RenderNode("MultiViewSbs")
    private var renderSurface: Surface? = null
    private var renderRequest: HardwareRenderer.FrameRenderRequest? = null

    // Bitmaps whose display lists have been recorded but whose frame hasn't finished
    // presenting yet. Recycled by the frame-commit callback; flushed on stopLoop().
    // Concurrent, as the render thread adds and removes while the UI thread flushes.
    private val inFlightBitmaps: MutableSet<Bitmap> = ConcurrentHashMap.newKeySet()
    /**
     * Runs the commit callback on the render thread, between frames, so it never discards a
     * newer frame's display list before that frame is drawn; once the thread has quit, at once.
     */
    private val recycleExecutor: Executor = Executor { runnable ->
        if (!renderHandler.post(runnable)) runnable.run()
    }

    // Cached destination rects for the canvas draw calls.
    private val dstFull = Rect()
    private val dstLeft = Rect()
    private val dstRight = Rect()
    /**
     * Reused for each eye in drawEyeContent while directFrameLock is held.
     */
    private val dstEye = Rect()
    private val bitmapPaint = Paint().apply { isFilterBitmap = true }
    /**
     * Guards retainedDirectFrames and latestDirectFrame between the render thread, which replaces
     * frames, and the parent, which draws them.
     */
    private val directFrameLock = Any()
    /**
     * Holds more than the latest frame because the parent may still be drawing a frame that was
     * just replaced.
     */
    private val retainedDirectFrames = ArrayDeque<DirectStereoFrame>()
    @Volatile private var latestDirectFrame: DirectStereoFrame? = null

    // Version of the latest direct-stereo frame.
    @Volatile private var contentVersion: Long = 0

    /**
     * Touched only on the render thread. It is incremented before use, so the first direct frame
     * gets version 1, while contentVersion 0 means no frame has arrived yet.
     */
    private var nextDirectContentVersion: Long = 0
    private var directStereoDelegate: StereoView.Delegate? = null

    /**
     * Started at construction and quit only in release.
     */
    private val renderThread = HandlerThread("MvSbsRender").apply { start() }
    private val renderHandler = Handler(renderThread.looper)

    @Volatile private var running = false

    init {
        surfaceTextureListener = object : SurfaceTextureListener {
            // A non-null renderRequest is what paintToSurface checks to decide whether a surface
            // exists to draw into.
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                val surface = Surface(st).also { renderSurface = it }
                val hr = HardwareRenderer()
                hr.setSurface(surface)
                hr.setContentRoot(renderNode)
                hardwareRenderer = hr
                renderRequest = hr.createRenderRequest()
                renderNode.setPosition(0, 0, w, h)
            }

            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
                renderNode.setPosition(0, 0, w, h)
            }

            // After this runs, renderRequest is null, so later frames are released undrawn in
            // paintToSurface. It waits for a frame that paintToSurface is drawing.
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                synchronized(this@MultiViewSideBySideView) {
                    renderRequest = null
                    hardwareRenderer?.destroy()
                    hardwareRenderer = null
                    renderSurface?.release()
                    renderSurface = null
                }
                return true
            }

            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }
    }

    /**
     * acquireLatestImage skips older queued images. Any failure to get an image, a buffer or a
     * primary bitmap releases what was taken and drops the frame.
     */
    private fun drawLatestFrame(timeNanos: Long) {
        val reader = imageReader ?: return
        val image = try { reader.acquireLatestImage() } catch (_: Throwable) { null } ?: return
        val primaryHb = image.hardwareBuffer
        if (primaryHb == null) {
            image.close()
            return
        }

        val primaryBitmap = try {
            Bitmap.wrapHardwareBuffer(primaryHb, SRGB)
        } catch (t: Throwable) {
            Log.d(TAG, "wrap primary failed", t)
            null
        }
        if (primaryBitmap == null) {
            primaryHb.close()
            image.close()
            return
        }

        // Receives the buffer's eye layout (0 = unknown, 2 = primary is the right eye)
        // while the layout isn't cached yet.
        val cachedPrimaryIsLeft = primaryIsLeftCached
        // Allocated only while the layout is uncached, so cached frames skip the layout query.
        val uifResult = if (cachedPrimaryIsLeft == null) IntArray(1) else null
        val auxHb = MultiViewHardwareBuffer.extractAuxIfMultiView(primaryHb, uifResult)
        val auxBitmap = auxHb?.let {
            try {
                Bitmap.wrapHardwareBuffer(it, SRGB)
            } catch (t: Throwable) {
                Log.e(TAG, "wrap aux failed", t)
                null
            }
        }

        val isMultiView = auxHb != null
        // For example, a result of 2 gives false and caches it, and 1 gives true and caches it. A
        // result of 0 gives true without caching, so the next frame asks again. Single-buffer
        // frames are always treated as left.
        val primaryIsLeft = if (!isMultiView) true else cachedPrimaryIsLeft ?: run {
            val uif = uifResult!![0]
            val layout = uif != MultiViewHardwareBuffer.VIEW_RIGHT
            if (uif != MultiViewHardwareBuffer.VIEW_UNKNOWN) {
                primaryIsLeftCached = layout
            }
            layout
        }

        // If auxHb exists but fails to wrap, auxBitmap is null and the frame falls through to
        // paintToSurface, which draws the primary full size and still closes auxHb.
        if (auxBitmap != null && auxHb != null &&
            maybeLoadDirectStereoFrame(
                primaryBitmap,
                auxBitmap,
                image,
                primaryHb,
                auxHb,
                primaryIsLeft,
                timeNanos
            )
        ) {
            return
        }

        // Ownership of the bitmaps, buffers and image passes to paintToSurface.
        paintToSurface(
            primaryBitmap, auxBitmap, image, primaryHb, auxHb, primaryIsLeft, timeNanos
        )
    }

    /**
     * Recycles bitmaps whose commit callback has not run yet.
     */
    private fun flushInFlightBitmaps() {
        for (bm in inFlightBitmaps) {
            bm.recycle()
        }
        inFlightBitmaps.clear()
    }

    private fun flushDirectStereoFrames() {
        synchronized(directFrameLock) {
            retainedDirectFrames.forEach { it.close() }
            retainedDirectFrames.clear()
            latestDirectFrame = null
        }
    }

    private fun maybeLoadDirectStereoFrame(
        primaryBitmap: Bitmap,
        auxBitmap: Bitmap,
        image: Image,
        primaryHb: HardwareBuffer,
        auxHb: HardwareBuffer,
        primaryIsLeft: Boolean,
        timeNanos: Long,
    ): Boolean {
        // Returning false leaves ownership with the caller, which then paints to this view's own
        // surface.
        val delegate = directStereoDelegate ?: return false
        if (delegate.stereo != StereoView.Stereo.MultiView) return false

        val leftBitmap = if (primaryIsLeft) primaryBitmap else auxBitmap
        val rightBitmap = if (primaryIsLeft) auxBitmap else primaryBitmap
        // For example, the third frame taken on this path gets version 3.
        nextDirectContentVersion++
        val frame = DirectStereoFrame(
            leftBitmap,
            rightBitmap,
            image,
            primaryHb,
            auxHb,
            nextDirectContentVersion,
        )
        synchronized(directFrameLock) {
            latestDirectFrame = frame
            contentVersion = frame.version
            retainedDirectFrames.addLast(frame)
            // For example, adding a fourth frame makes the size 4, so the oldest frame is closed
            // and three remain.
            while (retainedDirectFrames.size > MAX_DIRECT_STEREO_RETAINED_FRAMES) {
                retainedDirectFrames.removeFirst().close()
            }
        }
        // Posted because this runs on the render thread, not on the holder's thread.
        delegate.holder.post {
            delegate.invalidateStereoContent()
        }
        return true
    }

    private fun attachDirectStereoProvider() {
        val delegate = findParentStereoDelegate() ?: return
        directStereoDelegate = delegate
        // From here on, the parent pulls eye content through the StereoEyeContentProvider methods
        // below.
        delegate.setEyeContentProvider(this)
    }

    private fun detachDirectStereoProvider() {
        directStereoDelegate?.setEyeContentProvider(null)
        directStereoDelegate = null
        flushDirectStereoFrames()
    }

    /**
     * Walks up the ancestors. It stops at the first StereoView, or returns null at the first
     * parent that is not a View.
     */
    private fun findParentStereoDelegate(): StereoView.Delegate? {
        var parent: ViewParent? = this.parent
        while (parent != null) {
            val parentView = parent as? View ?: return null
            if (parentView is StereoView) {
                return parentView.delegate
            }
            parent = parentView.parent
        }
        return null
    }

    @Synchronized
    private fun paintToSurface(
        primaryBitmap: Bitmap,
        auxBitmap: Bitmap?,
        image: Image,
        primaryHb: HardwareBuffer,
        auxHb: HardwareBuffer?,
        primaryIsLeft: Boolean,
        timeNanos: Long,
    ) {
        // With no surface, the frame is released at once and nothing is drawn.
        val rr = renderRequest ?: run {
            primaryBitmap.recycle()
            auxBitmap?.recycle()
            auxHb?.close()
            primaryHb.close()
            image.close()
            return
        }

        // The destination rects come from onSizeChanged; before the first layout they are empty.
        val canvas = renderNode.beginRecording()
        try {
            if (auxBitmap != null) {
                val leftBitmap = if (primaryIsLeft) primaryBitmap else auxBitmap
                val rightBitmap = if (primaryIsLeft) auxBitmap else primaryBitmap
                canvas.drawBitmap(leftBitmap, null, dstLeft, bitmapPaint)
                canvas.drawBitmap(rightBitmap, null, dstRight, bitmapPaint)
            } else {
                canvas.drawBitmap(primaryBitmap, null, dstFull, bitmapPaint)
            }
        } finally {
            renderNode.endRecording()
        }

        // Tracked so that stopLoop and release can recycle these bitmaps if the commit callback
        // never fires.
        inFlightBitmaps.add(primaryBitmap)
        if (auxBitmap != null) inFlightBitmaps.add(auxBitmap)

        try {
            rr.setVsyncTime(timeNanos)
                .setWaitForPresent(false)
                .setFrameCommitCallback(recycleExecutor) {
                    renderNode.discardDisplayList()

                    // Recycle after discarding the display list.
                    primaryBitmap.recycle()
                    inFlightBitmaps.remove(primaryBitmap)
                    if (auxBitmap != null) {
                        auxBitmap.recycle()
                        inFlightBitmaps.remove(auxBitmap)
                    }
                    auxHb?.close()
                    primaryHb.close()
                    image.close()
                }
                .syncAndDraw()
        } catch (e: Exception) {
            primaryBitmap.recycle()
            auxBitmap?.recycle()
            inFlightBitmaps.remove(primaryBitmap)
            if (auxBitmap != null) inFlightBitmaps.remove(auxBitmap)
            auxHb?.close()
            primaryHb.close()
            image.close()
            Log.e(TAG, "HardwareRenderer failed to draw", e)
        }
    }

    public fun startLoop() {
        if (running) return
        running = true
    }

    public fun stopLoop() {
        running = false
        // Flush bitmaps whose commit callback may not fire anymore.
        flushInFlightBitmaps()
    }

    /**
     * Changes only on the direct-stereo path, where it is set under directFrameLock together with
     * latestDirectFrame.
     */
    override fun getContentVersion(): Long = contentVersion

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attachDirectStereoProvider()
        startLoop()
    }

    override fun onDetachedFromWindow() {
        stopLoop()
        detachDirectStereoProvider()
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        // For example, w = 1921 gives halfW = 960, so the left half spans 0..960 and the right
        // half spans 960..1921.
        val halfW = w / 2
        dstFull.set(0, 0, w, h)
        dstLeft.set(0, 0, halfW, h)
        dstRight.set(halfW, 0, w, h)
    }

    /**
     * Later calls return the existing reader's surface and ignore the new dimensions, but they
     * still reset the cached eye layout.
     */
    public fun setVideoSize(videoW: Int, videoH: Int): Surface {
        primaryIsLeftCached = null
        val existing = imageReader
        if (existing != null) {
            return existing.surface
        }
        val reader = ImageReader.newInstance(
            videoW, videoH,
            ImageFormat.PRIVATE,
            MAX_BUFFERED_FRAMES,
            HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE,
        )
        // Running on renderHandler keeps all frame handling and direct-frame production on one
        // thread.
        reader.setOnImageAvailableListener(
            { drawLatestFrame(System.nanoTime()) },
            renderHandler,
        )
        imageReader = reader
        return reader.surface
    }

    /**
     * The reader is closed before flushing so no new frames arrive, and quitSafely lets already
     * queued messages finish first.
     */
    public fun release() {
        stopLoop()
        imageReader?.close()
        imageReader = null
        flushInFlightBitmaps()
        flushDirectStereoFrames()
        renderThread.quitSafely()
    }

    override fun hasStereoContent(): Boolean = latestDirectFrame != null

    /**
     * Returns 0 when no direct frame is held.
     */
    override fun getContentWidth(): Int = latestDirectFrame?.left?.width ?: 0

    override fun getContentHeight(): Int = latestDirectFrame?.left?.height ?: 0

    /**
     * Holding the lock while drawing stops the render thread from evicting and recycling this
     * frame's bitmap mid-draw. The float rect is truncated to whole pixels.
     */
    override fun drawEyeContent(
        canvas: Canvas,
        eye: StereoView.Eye,
        destination: RectF,
    ): Boolean {
        synchronized(directFrameLock) {
            val frame = latestDirectFrame ?: return false
            val bitmap = when (eye) {
                StereoView.Eye.Left -> frame.left
                StereoView.Eye.Right -> frame.right
            }
            dstEye.set(
                destination.left.toInt(),
                destination.top.toInt(),
                destination.right.toInt(),
                destination.bottom.toInt(),
            )
            canvas.drawBitmap(bitmap, null, dstEye, bitmapPaint)
            return true
        }
    }

    /**
     * Owns all five resources of one direct frame. close releases them in the same order
     * paintToSurface does.
     */
    private data class DirectStereoFrame(
        val left: Bitmap,
        val right: Bitmap,
        val image: Image,
        val primaryHardwareBuffer: HardwareBuffer,
        val auxHardwareBuffer: HardwareBuffer,
        val version: Long,
    ) {
        fun close() {
            left.recycle()
            right.recycle()
            auxHardwareBuffer.close()
            primaryHardwareBuffer.close()
            image.close()
        }
    }
}
