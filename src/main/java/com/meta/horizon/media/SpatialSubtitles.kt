/*
 * Sends subtitle work to a renderer and a DisparityResolver, and checks the disposed state on each
 * call. Cue events, contour-map events, contour-map scale and range, and video surface layout all
 * go to the resolver. The resolver reads view size and cue layout from the renderer and hands
 * disparity back through renderer.setDisparity. A fixed disparity from setDisparity goes straight
 * to the renderer instead, negated. With the default renderer, setSubtitleView must come before
 * addToParent, because the stereo surface is built from that view. Every public method except the
 * two rect getters and dispose checks the disposed flag first.
 */
package com.meta.horizon.media

import android.app.Activity
import android.graphics.RectF
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.media3.common.text.Cue
import com.google.common.collect.ImmutableList

/**
 * Renders spatial (3D) subtitles.
 *
 * This class provides support for the rendering and positioning of subtitles in 3D space.
 * The subtitles can be placed based on either a predefined disparity value or by dynamically
 * adjusting horizontal disparity based on a depth contour map.
 * 
 * ## Configuration Modes
 * 
 * **Predefined Disparity**: Applies a constant horizontal disparity to all subtitles
 * via [setDisparity].
 * 
 * **Contour Map Based**: Dynamically adjusts disparity based on video depth information.
 * See [onContourMapChange] and [setContourMapDisparityRange].
 * 
 * ## Using Custom Renderers
 * 
 * The default `SpatialSubtitles(activity)` constructor uses [StereoFrameLayoutRenderer]
 * internally. You can also provide your own renderer:
 * 
 * ```kotlin
 * val myRenderer = MyCustomSpatialSubtitleRenderer(...)
 * val spatialSubtitles = SpatialSubtitles(activity, myRenderer)
 * ```
 * 
 * The custom renderer is responsible for rendering the subtitle content in stereo at the
 * disparity values the library applies.
 * 
 * ## Default renderer only
 * 
 * [setSubtitleView] and [addToParent] are only available with the default
 * [StereoFrameLayoutRenderer] and throw [IllegalArgumentException] with custom renderers.
 * 
 * @param activity Used to obtain the application context and to create the default renderer.
 * @param renderer Optional custom renderer for spatial subtitles. If not provided,
 * uses the default [StereoFrameLayoutRenderer].
 */
class SpatialSubtitles @JvmOverloads constructor(
    activity: Activity,
    renderer: SpatialSubtitleRenderer = StereoFrameLayoutRenderer(activity)
) {
    companion object {
        private const val TAG = "SpatialSubtitles"
    }
    
    /**
     * The renderer used for spatial subtitle rendering.
     */
    private val renderer: SpatialSubtitleRenderer = renderer
    
    /**
     * Reference to the default renderer if in use. Null when using a custom renderer.
     * Used to determine whether default-renderer-specific methods are available.
     */
    private val defaultRenderer: StereoFrameLayoutRenderer? = renderer as? StereoFrameLayoutRenderer
    
    /**
     * Manages disparity values for subtitle cues, handling screen layout, video surface positioning,
     * contour mapping, and disparity calculations.
     */
    private val disparityResolver = DisparityResolver(
        displayConfig = DisplayConfig.fromContext(activity.applicationContext),
        viewDimensionProvider = { Pair(renderer.getViewWidth(), renderer.getViewHeight()) },
        cueLayoutParamsProvider = { renderer.getCueLayoutParams() },
        onDisparityComputed = { disparity -> renderer.setDisparity(disparity) }
    )
    
    /**
     * Set only by dispose, after the renderer has been disposed, and never cleared, so a disposed
     * instance stays unusable.
     */
    private var disposed: Boolean = false
    
    init {
        Log.d(TAG, "Initializing SpatialSubtitles")
    }
    
    /**
     * Throws [IllegalStateException] if this instance has been disposed.
     * 
     * @throws IllegalStateException if this instance has been disposed.
     */
    private fun checkNotDisposed() {
        if (disposed) {
            throw IllegalStateException("SpatialSubtitles has been disposed and cannot be used")
        }
    }

    /**
     * The cue area rectangle provided by the disparity resolver.
     */
    val cueAreaRect: RectF?
        get() = disparityResolver.cueAreaRect

    /**
     * The adjusted cue area rectangle provided by the disparity resolver.
     */
    val adjustedCueAreaRect: RectF?
        get() = disparityResolver.adjustedCueAreaRect
    
    /**
     * Set the scale factor for mapping contour map values to disparity.
     * 
     * @param scaleFactor Scale factor used to scale a contour map value into a horizontal disparity.
     * @param numValidCells Number of valid cells in the depth map.
     * @throws IllegalStateException if called after [dispose] has been called.
     */
    fun setContourMapScale(scaleFactor: Float, numValidCells: Int) {
        checkNotDisposed()
        disparityResolver.setContourMapScale(scaleFactor, numValidCells)
    }
    
    /**
     * Set the range to which contour map values are mapped.
     * 
     * @param maxDisparity The maximum raw disparity value from the contour map.
     * @param axialLimit The axial distance from the user to clamp disparity values.
     * @throws IllegalStateException if called after [dispose] has been called.
     */
    fun setContourMapDisparityRange(maxDisparity: Float, axialLimit: Float) {
        checkNotDisposed()
        disparityResolver.setContourMapDisparityRange(maxDisparity, axialLimit)
    }

    /**
     * Assigns a subtitle view for rendering on the default renderer's stereo surface.
     * 
     * @param view The view to use for subtitle rendering (e.g., SubtitleView from media3).
     * @throws IllegalArgumentException if using a custom renderer (this method is only available with the default StereoFrameLayoutRenderer).
     * @throws IllegalStateException if called after [dispose] has been called.
     */
    fun setSubtitleView(view: View) {
        checkNotDisposed()
        // StereoFrameLayoutRenderer.setSubtitleView returns Unit, which is non-null, so the elvis
        // branch runs only when defaultRenderer is null, that is when the renderer passed in is
        // not a StereoFrameLayoutRenderer.
        defaultRenderer?.setSubtitleView(view)
            ?: throw IllegalArgumentException("setSubtitleView is only available with the default StereoFrameLayoutRenderer. Custom renderers manage their own views.")
        Log.d(TAG, "Subtitle view set")
    }

    /**
     * Sets the disparity value for the subtitle surface.
     * 
     * The value is negated before it is passed to the renderer.
     * 
     * @param disparity The disparity value to apply. 0.0 means no disparity (at the display surface).
     * @throws IllegalStateException if called after [dispose] has been called.
     */
    fun setDisparity(disparity: Float) {
        checkNotDisposed()
        // The sign is flipped only on this path: setDisparity(2.5f) hands -2.5f to the renderer.
        // Disparity from the resolver reaches renderer.setDisparity through the onDisparityComputed
        // lambda without negation.
        renderer.setDisparity(-disparity)
    }
    
    /**
     * Adds the stereo surface to the specified parent view and enables stereo rendering.
     * 
     * @param parentView The parent ViewGroup to add the stereo surface to.
     * @throws IllegalArgumentException if using a custom renderer (not available with custom renderers).
     * @throws IllegalStateException if called after [dispose] has been called.
     */
    fun addToParent(parentView: ViewGroup) {
        checkNotDisposed()
        // With the default renderer this throws IllegalStateException if no subtitle view has been
        // set. A second call moves the same stereo surface, with its subtitle view, to the new
        // parent.
        defaultRenderer?.addToParent(parentView)
            ?: throw IllegalArgumentException("addToParent is only available with the default StereoFrameLayoutRenderer. Custom renderers manage their own view hierarchy.")
        Log.d(TAG, "Added stereo surface to parent view")
    }

    /**
     * Called when the player receives new subtitle cues.
     * 
     * @param cues List of subtitle cues from the player.
     * @throws IllegalStateException if called after [dispose] has been called.
     */
    fun onCuesChange(cues: ImmutableList<Cue>) {
        checkNotDisposed()
        // The resolver's only access to the renderer is the lambdas given at construction. With
        // the default renderer, getViewWidth and getViewHeight report 0 until the subtitle view
        // has a size.
        disparityResolver.onCuesChange(cues)
    }

    /**
     * Called in response to a contour map change event.
     * 
     * @param contourMapEntry Contour map data passed to the disparity resolver.
     * @throws IllegalStateException if called after [dispose] has been called.
     */
    fun onContourMapChange(contourMapEntry: ContourMapData) {
        checkNotDisposed()
        // Any disparity the resolver applies goes through the same renderer.setDisparity as the
        // public setDisparity. The default renderer keeps only the latest value, so when both
        // modes are used the most recent call of either kind is the one in effect.
        disparityResolver.onContourMapChange(contourMapEntry)
    }

    /**
     * Sets video surface parameters used by the disparity resolver.
     * 
     * @param distance Distance from the origin to the video surface.
     * @param bottom Bottom edge of the video surface.
     * @param left Left edge of the video surface.
     * @param top Top edge of the video surface.
     * @throws IllegalStateException if called after [dispose] has been called.
     */
    fun setVideoSurfaceLayout(distance: Float, bottom: Float, left: Float, top: Float) {
        checkNotDisposed()
        // Arguments are forwarded in the order distance, bottom, left, top; no right edge is
        // taken.
        disparityResolver.setVideoSurfaceLayout(distance, bottom, left, top)
    }

    /**
     * Disposes the renderer and releases resources.
     * 
     * Calling it again only logs a warning. After disposal, the methods that check
     * the disposed state throw [IllegalStateException].
     */
    fun dispose() {
        // A repeat call returns here without touching the renderer, so renderer.dispose is not run
        // again after a successful disposal.
        if (disposed) {
            Log.w(TAG, "Already disposed")
            return
        }
        
        Log.d(TAG, "Disposing SpatialSubtitles")
        // The renderer is disposed before the flag is set. If renderer.dispose throws, disposed
        // stays false and a later dispose call tries again.
        renderer.dispose()
        disposed = true
        Log.d(TAG, "SpatialSubtitles disposed")
    }
}
