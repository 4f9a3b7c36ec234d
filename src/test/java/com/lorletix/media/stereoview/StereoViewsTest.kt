/*
 * Draws stereo views into the layer named LAYER under Robolectric's native graphics. Each test
 * reads pixels back from the frame that the host's shell last received for that layer. Each test
 * places its view in a 200 by 100 container and runs the main looper, so the layer is acquired and
 * a frame is drawn. It then samples one eye: the left eye from the frame's left half, the right
 * eye offset by half the frame's width. Settings changed after placement are followed by
 * drawWindow, so a new frame exists before sampling.
 */
package com.lorletix.media.stereoview

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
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
    private fun <T : View> place(view: T, idle: Boolean = true): T {
        // The margins put the container at (60, 60) of the root. Passing idle = false leaves the
        // looper unrun, so the layer's Surface has not arrived yet.
        val container = FrameLayout(host.activity)
        host.root.addView(container, FrameLayout.LayoutParams(200, 100).apply {
            leftMargin = 60
            topMargin = 60
        })
        container.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        if (idle) host.idle()
        return view
    }

    /**
     * By default each eye gets one 200 by 100 half of a 400 by 100 bitmap, red on the left and
     * blue on the right, matching the container's size. The layer name is bound before attaching,
     * because layerSettingsThrowWhenChangedWhileAttached shows it cannot change afterwards.
     */
    private fun image(
        bitmap: Bitmap = halves(400, 100, red, blue),
        stereo: Stereo = Stereo.LeftRight,
    ) = StereoImageView(host.activity, host.layerController()).apply {
        delegate.setBoundLayerName(LAYER)
        delegate.stereo = stereo
        setImageBitmap(bitmap)
    }

    /** The pixel of the layer's frame in one eye, at (x, y) of the view. */
    private fun eye(view: View, eye: Eye, x: Int, y: Int, frame: Bitmap = host.frame(LAYER)): Int {
        // Coordinates are relative to the view: its location in the window is added to x and y.
        // For the right eye the pixel is taken at frame.width / 2 + location + x.
        val location = IntArray(2).also(view::getLocationInWindow)
        val offset = if (eye == Eye.Right) frame.width / 2 else 0
        return frame.getPixel(offset + location[0] + x, location[1] + y)
    }

    /** First and last x of the view's row y that are drawn in one eye. */
    private fun span(view: View, eye: Eye, y: Int): IntRange {
        val frame = host.frame(LAYER)
        // The scan runs 20 px past each edge, so drawing that spills outside the view is counted.
        // Any alpha above 0 counts as drawn, and first() throws if nothing in the row is drawn.
        val drawn = (-20 until view.width + 20).filter {
            Color.alpha(eye(view, eye, it, y, frame)) > 0
        }
        return drawn.first()..drawn.last()
    }

    @Test
    fun imageShowsEachHalfOfItsBitmapToOneEye() {
        val view = place(image())
        // x = 100 lies in the middle of the 200-wide view. x = -10 lies outside it, so the frame
        // there is fully transparent.
        assertEquals(red, eye(view, Eye.Left, 100, 50))
        assertEquals(blue, eye(view, Eye.Right, 100, 50))
        assertEquals(0, eye(view, Eye.Left, -10, 50))
    }

    @Test
    fun imagePairsAndTopBottomBitmapsReachTheirEyes() {
        val view = place(image())
        // One bitmap per eye, each a single colour, so the sample shows it whichever half is read.
        view.setImageBitmaps(halves(400, 100, Color.GREEN, Color.GREEN), halves(400, 100, Color.YELLOW, Color.YELLOW))
        host.drawWindow()
        assertEquals(Color.GREEN, eye(view, Eye.Left, 100, 50))
        assertEquals(Color.YELLOW, eye(view, Eye.Right, 100, 50))

        // Its per-eye aspect, as updateLayout reckons it, matches the container's.
        val topBottom = halves(400, 100, red, red).apply {
            Canvas(this).drawRect(0f, 50f, 400f, 100f, Paint().apply { color = blue })
        }
        // With TopBottom, the left eye samples the red top half and the right eye the blue bottom
        // half.
        view.delegate.stereo = Stereo.TopBottom
        view.setImageBitmap(topBottom)
        host.drawWindow()
        assertEquals(red, eye(view, Eye.Left, 100, 50))
        assertEquals(blue, eye(view, Eye.Right, 100, 50))
    }

    @Test
    fun scaleTypesFitOrCropThePerEyeAspect() {
        // Each eye of a 200 by 100 side-by-side bitmap is square, in a 2:1 container.
        val view = place(image(halves(200, 100, red, blue)))
        // Each eye is 100 by 100, so its aspect is 1 against the container's 2. The default scale
        // type keeps scaleX at 1 and doubles the height (2 / 1 = 2). FIT_CENTER instead halves the
        // width (1 / 2 = 0.5) and leaves scaleY at 1.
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
            // Counts the columns holding any red pixel. More than 20 in each eye shows the text
            // reached both halves of the frame.
            val text = (0 until 200).count { x -> (0 until 100).any { eye(layout, side, x, it, frame) == red } }
            assertTrue("$side eye shows the text", text > 20)
        }
    }

    @Test
    fun disparityMovesTheEyesApart() {
        val view = place(image())
        // With no disparity the left eye fills the whole row. A disparity of 20 moves each eye by
        // half of it, 10 px in opposite directions, and the view's edges cut the shifted image:
        // 10..199 for the left eye, 0..189 for the right.
        assertEquals(0..199, span(view, Eye.Left, 50))
        view.delegate.setDisparity(20f)
        host.drawWindow()
        assertEquals(10..199, span(view, Eye.Left, 50))
        assertEquals(0..189, span(view, Eye.Right, 50))
    }

    @Test
    fun crossEyedSwapsTheEyes() {
        val view = place(image())
        view.delegate.setCrossEyed(true)
        host.drawWindow()
        // Crossed eyes give the left eye the bitmap's blue right half and the right eye its red
        // left half.
        assertEquals(blue, eye(view, Eye.Left, 100, 50))
        assertEquals(red, eye(view, Eye.Right, 100, 50))
    }

    @Test
    fun forceMonoShowsOneHalfToBothEyes() {
        val view = place(image())
        view.delegate.setForceMono(true)
        host.drawWindow()
        // Both eyes show the red left half of the bitmap.
        assertEquals(red, eye(view, Eye.Left, 100, 50))
        assertEquals(red, eye(view, Eye.Right, 100, 50))
    }

    @Test
    fun popOutBlurSpillsBeyondTheViewAndBorderRadiusRoundsIt() {
        val view = place(image())
        view.delegate.setPopOutBlur(1.5f)
        host.drawWindow()
        // A pop-out blur of 1.5 lets drawing reach 10 px left of the view. At 1 it does not, which
        // isolates the border radius check that follows.
        assertTrue(Color.alpha(eye(view, Eye.Left, -10, 50)) > 0)

        view.delegate.setPopOutBlur(1f)
        view.borderRadius = 30f
        host.drawWindow()
        // With radius 30 the corner pixel (1, 1) is cut away, while (100, 1) on the top edge is
        // still drawn.
        assertEquals(0, eye(view, Eye.Left, 1, 1))
        assertEquals(red, eye(view, Eye.Left, 100, 1))
    }

    @Test
    fun layerSettingsThrowWhenChangedWhileAttached() {
        val delegate = place(image()).delegate
        // Setting the name it already has, and the origin to FOREGROUND, passes while attached.
        // The three changes below throw IllegalStateException.
        delegate.setBoundLayerName(LAYER)
        delegate.setOrigin(StereoLayer.LayerOrigin.FOREGROUND)
        assertThrows(IllegalStateException::class.java) { delegate.setBoundLayerName("other") }
        assertThrows(IllegalStateException::class.java) { delegate.setOrigin(StereoLayer.LayerOrigin.BACKGROUND) }
        assertThrows(IllegalStateException::class.java) { delegate.setBufferDepth(5f) }
    }

    @Test
    fun blurRegionBlursWhereItOverlapsAndItsNoticeReloads() {
        // Stripes 4 px wide, which a blur turns grey.
        val stripes = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888).apply {
            // x / 4 % 2 switches between black and white every 4 columns. Unblurred pixels have
            // red 0 or 255, while the 8 px blur averages them into the 40..215 band that grey
            // checks.
            for (x in 0 until 400) for (y in 0 until 100) setPixel(x, y, if (x / 4 % 2 == 0) Color.BLACK else Color.WHITE)
        }
        val view = place(image(stripes))
        val screen = IntArray(2).also(view::getLocationOnScreen)
        val region = object : BlurRegionProvider.BlurRegion {
            val area = RectF()
            override fun createBlurRenderEffect(textureWidth: Int, textureHeight: Int, scale: Float) =
                RenderEffect.createBlurEffect(8f, 8f, Shader.TileMode.CLAMP)
            override fun getBlurOpacity() = 1f
            override fun getRect() = area
            override fun getTransformMatrix() = Matrix()
        }
        // The region covers the view's right half in screen coordinates, from 100 to 200 of the
        // view and its full height. So the view's x = 150 is blurred and x = 50 is not.
        region.area.set(screen[0] + 100f, screen[1].toFloat(), screen[0] + 200f, screen[1] + 100f)
        // The listeners the view registers are kept, so the test can send the change notice
        // itself.
        val listeners = mutableListOf<BlurProviderSource.BlurRegionChangeListener>()
        val source = object : BlurProviderSource {
            val provider = object : BlurRegionProvider {
                override fun getBlurRegions() = listOf(region)
                override fun getRootTransformMatrixInverted(): Matrix? = null
                override fun getContextLabel() = "label"
            }
            override fun addBlurRegionChangeListener(listener: BlurProviderSource.BlurRegionChangeListener) {
                listeners += listener
            }
            override fun removeBlurRegionChangeListener(listener: BlurProviderSource.BlurRegionChangeListener) {
                listeners -= listener
            }
            override fun getProvider(contextLabel: String) = provider
            override fun getProviders(contextLabels: List<String>) = listOf(provider)
        }
        view.delegate.setBlurProviderSource(source)
        view.delegate.setBlurContextLabels(listOf("label"))
        host.drawWindow()
        val grey = { pixel: Int -> Color.red(pixel) in 40..215 }
        for (side in Eye.values()) {
            assertTrue(grey(eye(view, side, 150, 50)))
            assertFalse(grey(eye(view, side, 50, 50)))
        }

        // Moving the region 100 px left makes it cover the left half. The notice clears
        // didLoadStereo, and the next frame then blurs x = 50 instead of x = 150.
        region.area.offset(-100f, 0f)
        listeners.forEach { it.onBlurRegionsChanged("label") }
        assertFalse(view.delegate.didLoadStereo)
        host.drawWindow()
        assertTrue(grey(eye(view, Eye.Left, 50, 50)))
        assertFalse(grey(eye(view, Eye.Left, 150, 50)))
    }

    /**
     * Fills the left eye's rect green and the right eye's magenta. It always reports stereo
     * content at version 1.
     */
    private class Provider : StereoEyeContentProvider {
        override fun getContentVersion() = 1L
        override fun hasStereoContent() = true
        override fun drawEyeContent(canvas: Canvas, eye: Eye, rect: RectF): Boolean {
            canvas.drawRect(rect, Paint().apply { color = if (eye == Eye.Left) Color.GREEN else Color.MAGENTA })
            return true
        }
    }

    /** Draws a grey background, and its source's content in the left half of each eye. */
    private class Transforming : TransformingStereoEyeContentProvider {
        val sources = mutableListOf<StereoEyeContentProvider?>()
        override fun setSource(source: StereoEyeContentProvider?) {
            sources += source
        }
        override fun drawBackground(canvas: Canvas, eye: Eye, destination: RectF) {
            canvas.drawRect(destination, Paint().apply { color = Color.GRAY })
        }
        /**
         * Draws the newest source, the last one passed to setSource, into the left half of the
         * destination. It throws if that source is null.
         */
        override fun drawEyeContent(canvas: Canvas, eye: Eye, destination: RectF, withBackground: Boolean) =
            sources.last()!!.drawEyeContent(
                canvas, eye, RectF(destination.left, destination.top, destination.centerX(), destination.bottom)
            )
        override fun drawEyeContent(canvas: Canvas, eye: Eye, rect: RectF) = drawEyeContent(canvas, eye, rect, true)
        override fun getContentVersion() = sources.last()!!.contentVersion
        /**
         * A source cleared to null reports no stereo content instead of throwing.
         */
        override fun hasStereoContent() = sources.last()?.hasStereoContent() == true
    }

    private fun multiView() = StereoFrameLayout(host.activity, host.layerController()).apply {
        delegate.setBoundLayerName(LAYER)
        // MultiView draws each eye through the eye content providers set on the delegate.
        delegate.stereo = Stereo.MultiView
    }

    @Test
    fun eyeContentProvidersDrawEachEye() {
        val layout = place(multiView())
        layout.delegate.setEyeContentProvider(Provider())
        host.drawWindow()
        assertEquals(Color.GREEN, eye(layout, Eye.Left, 100, 50))
        assertEquals(Color.MAGENTA, eye(layout, Eye.Right, 100, 50))

        // The background stays put while the content moves by half the disparity.
        layout.delegate.setTransformingEyeContentProvider(Transforming())
        layout.delegate.setDisparity(20f)
        host.drawWindow()
        // The background stays in the same place in each eye, while the content moves by 10 px,
        // half the disparity. In the left eye the content moves right, so x = 5 is grey and x = 15
        // green. In the right eye it moves left, so x = 5 is magenta, and x = 150 lies outside the
        // content's left half and stays grey.
        assertEquals(Color.GRAY, eye(layout, Eye.Left, 5, 50))
        assertEquals(Color.GREEN, eye(layout, Eye.Left, 15, 50))
        assertEquals(Color.MAGENTA, eye(layout, Eye.Right, 5, 50))
        assertEquals(Color.GRAY, eye(layout, Eye.Right, 150, 50))
    }

    @Test
    fun multiViewVideoViewProvidesEyesWhileAttached() {
        val layout = multiView()
        val transforming = Transforming()
        layout.delegate.setTransformingEyeContentProvider(transforming)
        val video = MultiViewSideBySideView(host.activity)
        layout.addView(video, 100, 100)
        place(layout)
        // Attaching the layout with the video inside makes the video the transforming provider's
        // current source.
        assertSame(video, transforming.sources.last())

        val surface = video.setVideoSize(64, 32)
        assertTrue(surface.isValid)
        // A valid Surface comes back, and resizing returns the same Surface object.
        assertSame(surface, video.setVideoSize(128, 64))

        layout.removeView(video)
        // Removing the video sets the provider's source back to null.
        assertEquals(null, transforming.sources.last())
        video.release()
    }

    /** The window as a host's hardware renderer draws it. */
    private fun copyWindow(): Bitmap {
        val window = host.activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        // Unlike drawWindow's software canvas, this copies the window through PixelCopy. The
        // callback is empty and the bitmap is returned right after the request.
        PixelCopy.request(host.activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
        return bitmap
    }

    @Test
    fun windowShowsTheViewInlineUntilItsStereoHasLoaded() {
        val view = place(image(), idle = false)
        // Laid out, while the layer's Surface has not arrived yet.
        host.activity.window.decorView.let { it.measure(
            View.MeasureSpec.makeMeasureSpec(it.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(it.height, View.MeasureSpec.EXACTLY))
            it.layout(0, 0, it.width, it.height) }
        val layer = StereoLayer.attach(view.delegate)
        assertFalse(layer.isDone)
        val location = IntArray(2).also(view::getLocationInWindow)
        // Until the layer arrives the window draws the view inline, so the bitmap's red left half
        // shows at (50, 50) of the view.
        assertEquals(red, copyWindow().getPixel(location[0] + 50, location[1] + 50))

        host.idle()
        assertFalse(layer.get().isLoadingStereo())
        assertTrue(view.delegate.didLoadStereo)
        // Once the looper runs, the stereo has loaded and the window no longer shows red there.
        assertNotEquals(red, copyWindow().getPixel(location[0] + 50, location[1] + 50))
    }

    @Test
    fun viewTransformMapsOffsetScaleClipAndAlpha() {
        val view = place(View(host.activity))
        val container = view.parent as View
        val location = IntArray(2).also(view::getLocationInWindow)
        val rect = RectF(0f, 0f, 200f, 100f)
        ViewTransform(view).apply {
            // With no transforms, the content rect is only shifted by the view's location in the
            // window.
            assertTrue(isIdentity)
            mapContentRect(rect)
        }
        assertEquals(RectF(location[0].toFloat(), location[1].toFloat(), location[0] + 200f, location[1] + 100f), rect)

        // Scaled twice about its centre, half of the view lies outside its container.
        view.scaleX = 2f
        container.alpha = 0.5f
        val transform = ViewTransform(view)
        val matrix = Matrix().also(transform::mapContentTransform)
        val corner = floatArrayOf(0f, 0f).also(matrix::mapPoints)
        assertFalse(transform.isIdentity)
        // Scaling 200 px by 2 about its centre moves the left edge 100 px left of the view's
        // location. Clipping to the container brings the edges back to location..location + 200.
        assertEquals(location[0] - 100f, corner[0])
        transform.mapClipRect(rect)
        assertEquals(location[0].toFloat(), rect.left)
        assertEquals(location[0] + 200f, rect.right)
        // containerAlpha takes the container's 0.5.
        assertEquals(0.5f, transform.containerAlpha)
    }

    @Test
    fun measureStereoLayerMarksTheViewOnlyWhileItTouchesTheLayer() {
        val view = place(image())
        val window = host.activity.window.decorView
        val layer = RectF(0f, 0f, window.width.toFloat(), window.height.toFloat())
        // A view placed inside the layer is marked for a stereo load.
        assertTrue(view.delegate.markedForStereoLoad)

        view.translationX = 1000f
        // Moved 1000 px away, the call returns true and clears the mark. Calling again with
        // nothing changed returns false.
        assertTrue(view.delegate.measureStereoLayer(ViewTransform(view), layer))
        assertFalse(view.delegate.markedForStereoLoad)
        assertFalse(view.delegate.measureStereoLayer(ViewTransform(view), layer))
        host.drawWindow()
        // getLocationInWindow includes the translation, so -900 maps back to the view's old spot,
        // which the frame now leaves empty.
        assertEquals(0, eye(view, Eye.Left, -900, 50))

        view.translationX = 0f
        // Moving back returns true again and restores the mark.
        assertTrue(view.delegate.measureStereoLayer(ViewTransform(view), layer))
        assertTrue(view.delegate.markedForStereoLoad)
    }

    @Test
    fun nestedStereoViewDrawsThroughItsParent() {
        val parent = StereoFrameLayout(host.activity, host.layerController())
        parent.delegate.setBoundLayerName(LAYER)
        val child = image()
        parent.addView(child, 200, 100)
        place(parent)
        // The child's delegate attaches to the parent's delegate and does not mark itself for its
        // own stereo load.
        assertSame(parent.delegate, child.delegate.attachedParent)
        assertTrue(child.delegate in parent.delegate.attachedChildren)
        assertFalse(child.delegate.markedForStereoLoad)
        // The mono parent shows the child's inline drawing, its left half, to both eyes.
        assertEquals(red, eye(parent, Eye.Left, 100, 50))
        assertEquals(red, eye(parent, Eye.Right, 100, 50))

        parent.removeView(child)
        // Removing the child detaches it from the parent's delegate, and removes it from the
        // parent's children.
        assertEquals(null, child.delegate.attachedParent)
        assertTrue(parent.delegate.attachedChildren.isEmpty())
    }

    private companion object {
        /**
         * The one layer name that every view binds and that eye() reads frames from.
         */
        const val LAYER = "layer"
    }
}
