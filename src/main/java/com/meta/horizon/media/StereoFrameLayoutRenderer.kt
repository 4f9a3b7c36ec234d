/*
 * Hosts one subtitle view inside a StereoFrameLayout bound to a named stereo layer and applies a
 * horizontal disparity to that surface. The layer controller is created and configured once, at
 * construction. The frame layout is built lazily by addToParent from the view given to
 * setSubtitleView, so that call must come first. Disparity is kept in a field: values set before
 * the surface exists are applied when it is created, and later values go straight to its delegate.
 * dispose tears down the frame layout and forgets the view, but keeps the controller and the
 * stored disparity.
 */
package com.meta.horizon.media

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.facebook.soloader.SoLoader
import com.lorletix.media.stereoview.StereoFrameLayout
import com.lorletix.media.stereoview.StereoLayer.LayerController
import com.lorletix.media.stereoview.StereoLayer.LayerOrigin
import com.lorletix.media.stereoview.StereoView.Stereo
import com.lorletix.media.stereoview.panel.DefaultLayerControllerFactory

/**
 * Default implementation of [SpatialSubtitleRenderer] that uses
 * {@link StereoFrameLayout} to render subtitles at the predefined disparity.
 * 
 * This is the default renderer used by the `SpatialSubtitles(Activity)` constructor.
 * 
 * @param activity Required Activity context for StereoFrameLayout management.
 * @param layerOrigin The layer origin for stereo rendering (default: FOREGROUND).
 */
internal class StereoFrameLayoutRenderer(
    activity: Activity,
    private val layerOrigin: LayerOrigin = LayerOrigin.FOREGROUND
) : SpatialSubtitleRenderer {
    
    companion object {
        private const val TAG = "StereoFrameLayoutRenderer"
        /**
         * Given to the layer controller in init; createStereoFrameLayout reads it back from the
         * controller to bind each new surface to the same layer.
         */
        private const val LAYER_NAME = "spatialSubtitlesSurface"
    }
    
    private val context: Context = activity.applicationContext
    /**
     * Created in init and shared by every frame layout this renderer builds, including layouts
     * rebuilt after dispose.
     */
    private val layerController: LayerController
    
    private var subtitleView: View? = null
    private var stereoFrameLayout: StereoFrameLayout? = null
    /**
     * Set true only at the very end of createStereoFrameLayout and reset at its start. If creation
     * throws, the next addToParent tries to create the surface again.
     */
    private var stereoSurfaceCreated: Boolean = false
    /**
     * Last disparity requested, kept so that a surface created later starts at it; 0 until
     * setDisparity is called.
     */
    private var disparity = 0.0f
    
    init {
        layerController = DefaultLayerControllerFactory().create(activity)
        SoLoader.init(context, 0)
        layerController.layerName = LAYER_NAME
        layerController.origin = layerOrigin
    }
    
    /**
     * Helper method that forces a measure and layout pass for the stereo frame layout when it
     * has no size yet, using the parent's bounds minus its padding. If the parent has no size
     * either, a layout is requested instead.
     */
    private fun handleLayoutMeasurement(stereoFrameLayout: StereoFrameLayout) {
        // Only an unsized layout is forced through measure and layout; a layout that already has a
        // size is left to the normal layout pass.
        if (stereoFrameLayout.width == 0 || stereoFrameLayout.height == 0) {
            val parentViewGroup = stereoFrameLayout.parent as? ViewGroup
            parentViewGroup?.let { parent ->
                val parentWidth = parent.width
                val parentHeight = parent.height
                
                if (parentWidth <= 0 || parentHeight <= 0) {
                    // The parent has no size either, so there is nothing to measure against, and a
                    // later layout pass is requested instead.
                    stereoFrameLayout.requestLayout()
                } else {
                    val paddingLeft = parent.paddingLeft
                    val paddingTop = parent.paddingTop
                    val paddingRight = parent.paddingRight
                    val paddingBottom = parent.paddingBottom
                    
                    // Example: a 1920 by 1080 parent with 16 px padding on every side gives 1888
                    // by 1048, measured EXACTLY and laid out at (16,16) to (1904,1064).
                    // coerceAtLeast stops padding larger than the parent from producing a negative
                    // size.
                    val availableWidth = (parentWidth - paddingLeft - paddingRight).coerceAtLeast(0)
                    val availableHeight = (parentHeight - paddingTop - paddingBottom).coerceAtLeast(0)
                    
                    val widthSpec = View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.EXACTLY)
                    val heightSpec = View.MeasureSpec.makeMeasureSpec(availableHeight, View.MeasureSpec.EXACTLY)
                    stereoFrameLayout.measure(widthSpec, heightSpec)
                    stereoFrameLayout.layout(paddingLeft, paddingTop, paddingLeft + availableWidth, paddingTop + availableHeight)
                }
            }
        }
    }
    
    /**
     * Sets the subtitle view that is placed on the stereo surface when it is created
     * in [addToParent].
     * 
     * @param view The view to use for subtitle rendering (e.g., SubtitleView from media3).
     */
    fun setSubtitleView(view: View) {
        subtitleView = view
        Log.d(TAG, "Subtitle view set")
    }
    
    override fun setDisparity(disparity: Float) {
        this.disparity = disparity
        // Before a surface exists only the field changes; createStereoFrameLayout applies the
        // stored value later.
        stereoFrameLayout?.delegate?.setDisparity(disparity)
    }
    
    /**
     * Width and height are 0 until a subtitle view is set and laid out, and again after dispose
     * clears the view.
     */
    override fun getViewWidth(): Int = subtitleView?.width ?: 0
    
    override fun getViewHeight(): Int = subtitleView?.height ?: 0
    
    /**
     * Adds the stereo surface to the specified parent view and enables stereo rendering.
     * The stereo surface is created if it does not exist.
     * 
     * If the stereo frame layout is already attached to a different parent, it will be
     * removed from that parent and added to the new one.
     * 
     * @param parentView The parent ViewGroup to add the stereo surface to.
     */
    fun addToParent(parentView: ViewGroup) {
        // A View can have only one parent, so an existing surface is detached from its old parent
        // before being added to parentView.
        stereoFrameLayout?.let { layout ->
            layout.parent?.let { parent ->
                (parent as ViewGroup).removeView(layout)
                Log.d(TAG, "Removed stereo surface from previous parent")
            }
        }
        
        // After dispose the layout is null, so a new surface is built; that needs a subtitle view
        // to have been set again.
        val needsCreation = stereoFrameLayout == null || !stereoSurfaceCreated
        val frameLayout = if (needsCreation) {
            createStereoFrameLayout()
        } else {
            stereoFrameLayout!!
        }

        val layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        parentView.addView(frameLayout, layoutParams)

        // Posted so measuring runs after the current message, by which time the parent may have
        // been laid out; handleLayoutMeasurement covers the case where neither has a size yet.
        frameLayout.post {
            handleLayoutMeasurement(frameLayout)
            frameLayout.invalidate()
        }
        
        Log.d(TAG, "Added stereo surface to parent view")
    }
    
    /**
     * Creates a new stereo frame layout with the configured layer origin in mono mode.
     * Adds the subtitle view to the stereo surface as its content view.
     */
    private fun createStereoFrameLayout(): StereoFrameLayout {
        stereoSurfaceCreated = false

        val frameLayout = StereoFrameLayout(context, layerController)
        val layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        
        val view = subtitleView ?: throw IllegalStateException(
            "StereoFrameLayoutRenderer requires a view to be set via setSubtitleView"
        )
        
        // The subtitle view is taken out of any earlier parent, including a previous frame layout,
        // because addView rejects a view that already has a parent.
        view.parent?.let { parent ->
            (parent as? ViewGroup)?.removeView(view)
        }
        frameLayout.addView(view, layoutParams)

        val delegate = frameLayout.delegate

        // Binding the delegate to the controller's layer name ties this surface to the layer named
        // and given an origin in init.
        val layerName = delegate.layerController.layerName
        delegate.setBoundLayerName(layerName)

        delegate.setOrigin(layerOrigin)
        // Mono mode is set before the stored disparity is applied, so a disparity chosen before
        // creation takes effect on the new surface.
        delegate.stereo = Stereo.Mono
        delegate.setDisparity(disparity)

        stereoFrameLayout = frameLayout
        stereoSurfaceCreated = true
        
        Log.d(TAG, "Created 3D stereo surface with subtitle view")
        return frameLayout
    }

    /**
     * removeAllViews frees the subtitle view so it can be added elsewhere. The layer controller
     * and the disparity field are left as they are.
     */
    override fun dispose() {
        Log.d(TAG, "Disposing StereoFrameLayoutRenderer")
        
        stereoFrameLayout?.let { frameLayout ->
            frameLayout.removeAllViews()
            (frameLayout.parent as? ViewGroup)?.removeView(frameLayout)
        }
        
        stereoFrameLayout = null
        subtitleView = null
        stereoSurfaceCreated = false
        
        Log.d(TAG, "StereoFrameLayoutRenderer disposed")
    }
}
