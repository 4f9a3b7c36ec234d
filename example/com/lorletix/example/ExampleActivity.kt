/*
 * Builds every view in code inside one root FrameLayout: an image view and a layout that each take
 * a controller from one factory and name a layer through their delegates, and a subtitle TextView
 * that SpatialSubtitles adds to its own parent. The subtitles get their cue and contour map only
 * after the subtitle view's first layout, so the view has a size by then. Resume is forwarded to
 * the activity's MultiLayerManager, and the subtitles are disposed on destroy before the activity
 * itself.
 */
package com.lorletix.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.text.Cue
import com.google.common.collect.ImmutableList
import com.lorletix.media.stereoview.StereoFrameLayout
import com.lorletix.media.stereoview.StereoImageView
import com.lorletix.media.stereoview.StereoView
import com.lorletix.media.stereoview.panel.DefaultLayerControllerFactory
import com.lorletix.media.utils.MultiLayerManager
import com.meta.horizon.media.ContourMapData
import com.meta.horizon.media.SpatialSubtitles

/**
 * Shows a side-by-side image, a stereo layout with text and spatial subtitles, each on its layer
 * of the shell.
 */
class ExampleActivity : Activity() {
    /**
     * Assigned in onCreate before the layout listener or onDestroy reads it.
     */
    lateinit var subtitles: SpatialSubtitles

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        setContentView(root)
        val layers = DefaultLayerControllerFactory()

        // One bitmap: orange for the left eye, teal for the right.
        val sideBySide = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888).apply {
            // The whole 400 by 100 bitmap is filled first, so the rectangle drawn next only
            // repaints columns 200 to 399 and leaves columns 0 to 199 in the first color.
            eraseColor(Color.rgb(255, 140, 0))
            Canvas(this).drawRect(200f, 0f, 400f, 100f, Paint().apply { color = Color.rgb(0, 128, 128) })
        }
        // Each stereo view gets its own controller for this activity; which layer it joins depends
        // only on the name set through its delegate.
        val image = StereoImageView(this, layers.create(this)).apply {
            // Views bound to the same activity and name share one layer, so "image" here and
            // "layout" below put the two views on separate layers.
            delegate.setBoundLayerName("image")
            delegate.stereo = StereoView.Stereo.LeftRight
            setImageBitmap(sideBySide)
        }
        // The image fills a plain FrameLayout that is 200 by 100, with its top at 10.
        root.addView(frame(image), at(200, 100, 10))

        val layout = StereoFrameLayout(this, layers.create(this)).apply {
            delegate.setBoundLayerName("layout")
            delegate.setDisparity(8f)
            addView(TextView(context).apply {
                text = "Stereo layout"
                textSize = 24f
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.rgb(40, 40, 120))
            })
        }
        // Top 130 leaves a gap of 20 below the image, which ends at 10 + 100 = 110.
        root.addView(layout, at(200, 60, 130))

        val subtitleView = TextView(this).apply {
            textSize = 20f
            setTextColor(Color.YELLOW)
            gravity = android.view.Gravity.CENTER_HORIZONTAL or android.view.Gravity.BOTTOM
            text = "Hello from the subtitles"
        }
        val subtitleParent = FrameLayout(this)
        // Top 210 again leaves 20 below the layout, which ends at 130 + 60 = 190.
        root.addView(subtitleParent, at(300, 150, 210))
        subtitles = SpatialSubtitles(this)
        subtitles.setSubtitleView(subtitleView)
        subtitles.addToParent(subtitleParent)

        // Once the subtitle view has its size: one cue, over a contour map whose bottom row is near.
        subtitleView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int
            ) {
                // The listener removes itself first, so the cue and contour map are pushed on the
                // first layout only and not on later ones.
                v.removeOnLayoutChangeListener(this)
                // The single cue carries the text already shown in the subtitle view.
                subtitles.onCuesChange(ImmutableList.of(Cue.Builder().setText(subtitleView.text).build()))
                // Of the 16 values, indices 12 to 15 are 5000 and the other twelve are 20000.
                subtitles.onContourMapChange(ContourMapData(4, 4, IntArray(16) { if (it >= 12) 5000 else 20000 }))
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // This reaches the same per-activity manager that the stereo layers ask for their layers.
        MultiLayerManager.get(this).onResume()
    }

    override fun onDestroy() {
        subtitles.dispose()
        super.onDestroy()
    }

    /**
     * The wrapped view fills the new FrameLayout in both directions.
     */
    private fun frame(view: View) = FrameLayout(this).apply { addView(view, MATCH_PARENT, MATCH_PARENT) }

    /**
     * Every child placed with these params shares a left edge at 10, and only the size and top
     * offset vary.
     */
    private fun at(width: Int, height: Int, top: Int) =
        FrameLayout.LayoutParams(width, height).apply {
            leftMargin = 10
            topMargin = top
        }
}
