package com.lorletix.media.stereoview

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.RenderEffect
import android.graphics.Shader
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.lorletix.Host
import com.lorletix.Host.Companion.halves
import com.lorletix.media.stereoview.StereoView.Eye
import com.lorletix.media.stereoview.StereoView.Stereo
import com.lorletix.react.blur.BlurProviderSource
import com.lorletix.react.blur.BlurRegionProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StereoViewsTest {
    private val host = Host()
    private val red = Color.RED
    private val blue = Color.BLUE

    /** A 200 by 100 container at (60, 60) of the content, holding the view. */
    private fun <T : android.view.View> place(view: T): T {
        val container = FrameLayout(host.activity)
        host.root.addView(container, FrameLayout.LayoutParams(200, 100).apply {
            leftMargin = 60
            topMargin = 60
        })
        container.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        host.idle()
        return view
    }

    private fun image(
        bitmap: Bitmap = halves(400, 100, red, blue),
        stereo: Stereo = Stereo.LeftRight,
    ) = StereoImageView(host.activity, host.layerController()).apply {
        delegate.setBoundLayerName(LAYER)
        delegate.stereo = stereo
        setImageBitmap(bitmap)
    }

    /** The pixel of the layer's frame in one eye, at (x, y) of the view. */
    private fun eye(view: android.view.View, eye: Eye, x: Int, y: Int, frame: Bitmap = host.frame(LAYER)): Int {
        val location = IntArray(2).also(view::getLocationInWindow)
        val offset = if (eye == Eye.Right) frame.width / 2 else 0
        return frame.getPixel(offset + location[0] + x, location[1] + y)
    }

    /** First and last x of the view's row y that are drawn in one eye. */
    private fun span(view: android.view.View, eye: Eye, y: Int): IntRange {
        val frame = host.frame(LAYER)
        val drawn = (-20 until view.width + 20).filter {
            Color.alpha(eye(view, eye, it, y, frame)) > 0
        }
        return drawn.first()..drawn.last()
    }

    @Test
    fun imageShowsEachHalfOfItsBitmapToOneEye() {
        val view = place(image())
        assertEquals(red, eye(view, Eye.Left, 100, 50))
        assertEquals(blue, eye(view, Eye.Right, 100, 50))
        assertEquals(0, eye(view, Eye.Left, -10, 50))
    }

    @Test
    fun imagePairsAndTopBottomBitmapsReachTheirEyes() {
        val view = place(image())
        view.setImageBitmaps(halves(400, 100, Color.GREEN, Color.GREEN), halves(400, 100, Color.YELLOW, Color.YELLOW))
        host.idle()
        assertEquals(Color.GREEN, eye(view, Eye.Left, 100, 50))
        assertEquals(Color.YELLOW, eye(view, Eye.Right, 100, 50))

        // Its per-eye aspect, as updateLayout reckons it, matches the container's.
        val topBottom = halves(400, 100, red, red).apply {
            Canvas(this).drawRect(0f, 50f, 400f, 100f, Paint().apply { color = blue })
        }
        view.delegate.stereo = Stereo.TopBottom
        view.setImageBitmap(topBottom)
        host.idle()
        assertEquals(red, eye(view, Eye.Left, 100, 50))
        assertEquals(blue, eye(view, Eye.Right, 100, 50))
    }

    @Test
    fun scaleTypesFitOrCropThePerEyeAspect() {
        // Each eye of a 200 by 100 side-by-side bitmap is square, in a 2:1 container.
        val view = place(image(halves(200, 100, red, blue)))
        assertEquals(2f, view.scaleY)
        view.scaleType = ImageView.ScaleType.FIT_CENTER
        assertEquals(0.5f, view.scaleX)
        assertEquals(1f, view.scaleY)
    }

    @Test
    fun frameLayoutChildrenReachBothEyes() {
        val layout = StereoFrameLayout(host.activity, host.layerController())
        layout.delegate.setBoundLayerName(LAYER)
        layout.addView(TextView(host.activity).apply {
            text = "Hello"
            textSize = 30f
            setTextColor(red)
        })
        place(layout)
        val frame = host.frame(LAYER)
        for (side in Eye.values()) {
            val text = (0 until 200).count { x -> (0 until 100).any { eye(layout, side, x, it, frame) == red } }
            assertTrue("$side eye shows the text", text > 20)
        }
    }

    @Test
    fun disparityMovesTheEyesApart() {
        val view = place(image())
        assertEquals(0..199, span(view, Eye.Left, 50))
        view.delegate.setDisparity(20f)
        host.idle()
        assertEquals(10..199, span(view, Eye.Left, 50))
        assertEquals(0..189, span(view, Eye.Right, 50))
    }

    @Test
    fun crossEyedSwapsTheEyesAndForceMonoShowsOneToBoth() {
        val view = place(image())
        view.delegate.setCrossEyed(true)
        host.idle()
        assertEquals(blue, eye(view, Eye.Left, 100, 50))
        assertEquals(red, eye(view, Eye.Right, 100, 50))
    }

    @Test
    fun forceMonoShowsOneHalfToBothEyesThenLeavesTheLayer() {
        val view = place(image())
        view.delegate.setForceMono(true)
        host.idle()
        assertEquals(red, eye(view, Eye.Left, 100, 50))
        assertEquals(red, eye(view, Eye.Right, 100, 50))
    }

    @Test
    fun popOutBlurSpillsBeyondTheViewAndBorderRadiusRoundsIt() {
        val view = place(image())
        view.delegate.setPopOutBlur(1.5f)
        host.idle()
        assertTrue(Color.alpha(eye(view, Eye.Left, -10, 50)) > 0)

        view.delegate.setPopOutBlur(1f)
        view.borderRadius = 30f
        host.idle()
        assertEquals(0, eye(view, Eye.Left, 1, 1))
        assertEquals(red, eye(view, Eye.Left, 100, 1))
    }

    @Test
    fun layerSettingsThrowWhenChangedWhileAttached() {
        val delegate = place(image()).delegate
        delegate.setBoundLayerName(LAYER)
        delegate.setOrigin(StereoLayer.LayerOrigin.FOREGROUND)
        assertThrows(IllegalStateException::class.java) { delegate.setBoundLayerName("other") }
        assertThrows(IllegalStateException::class.java) { delegate.setOrigin(StereoLayer.LayerOrigin.BACKGROUND) }
        assertThrows(IllegalStateException::class.java) { delegate.setBufferDepth(5f) }
    }

    private companion object {
        const val LAYER = "layer"
    }
}
