/*
 * Tests SpatialSubtitles with its default renderer drawn into a Host window, and with a custom
 * renderer that records disparities. With the default renderer, a red "Hello" starts at the same x
 * in both eye halves of the layer frame until a contour map pulls the two copies apart. The cue
 * area follows the cue text. The other tests check the order of calls: the default renderer needs
 * setSubtitleView before addToParent, a custom renderer refuses the view calls, and once disposed,
 * every call except dispose throws.
 */
package com.meta.horizon.media

import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.text.Cue
import com.google.common.collect.ImmutableList
import com.lorletix.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SpatialSubtitlesTest {
    private val host = Host()

    /**
     * Builds a single cue holding the given text, in the list form that onCuesChange takes.
     */
    private fun cues(text: String) = ImmutableList.of(Cue.Builder().setText(text).build())

    /** A 4 by 4 grid holding 5000 in its bottom row, where cues sit, and 20000 elsewhere. */
    private val contourMap = ContourMapData(4, 4, IntArray(16) { if (it >= 12) 5000 else 20000 })

    /** First x of each eye's row y of the layer that shows red, in window coordinates. */
    private fun redStarts(y: Int): List<Int> {
        val frame = host.frame("spatialSubtitlesSurface")
        // The layer frame holds the two eyes side by side, each half a frame wide.
        val width = frame.width / 2
        // first throws if a half has no red pixel on that row, and that fails the test.
        return listOf(0, width).map { eye -> (0 until width).first { frame.getPixel(eye + it, y) == Color.RED } }
    }

    @Test
    fun cuesAndContourMapSetTheSubtitleDepth() {
        val subtitles = SpatialSubtitles(host.activity)
        val text = TextView(host.activity).apply {
            text = "Hello"
            textSize = 40f
            setTextColor(Color.RED)
            gravity = android.view.Gravity.CENTER
        }
        val parent = FrameLayout(host.activity)
        // The 300 by 200 parent, placed 40 px down the window, is the size that the centre and the
        // 15 px spread below are worked against.
        host.root.addView(parent, FrameLayout.LayoutParams(300, 200).apply { topMargin = 40 })
        subtitles.setSubtitleView(text)
        subtitles.addToParent(parent)
        host.drawWindow()
        // Samples the row 100 px below the text view's top, in window coordinates.
        val row = IntArray(2).also(text::getLocationInWindow)[1] + 100
        val mono = redStarts(row)
        // With no contour map yet, the two eye copies start at the same x.
        assertEquals(mono[0], mono[1])

        subtitles.onCuesChange(cues("Hello"))
        val oneLine = subtitles.cueAreaRect!!
        // A one-line cue is centred in the 300 px width, and its bottom sits 8 percent above the
        // foot of the 200 px height: 200 × 0.92 = 184.
        assertEquals(150f, oneLine.centerX(), 2f)
        assertEquals(200f * (1 - 0.08f), oneLine.bottom, 1f)
        subtitles.onCuesChange(cues("Hello\nthere"))
        // A second line makes the area more than half again as tall.
        assertTrue(subtitles.cueAreaRect!!.height() > oneLine.height() * 1.5f)

        // -(5000 / 100000) of the 300 px wide view: the eyes move 15 px apart.
        subtitles.onContourMapChange(contourMap)
        host.drawWindow()
        val apart = redStarts(row)
        // Each eye moves about half of the 15 px, 7 px, in opposite directions, within 1 px.
        assertEquals(mono[0] - 7f, apart[0].toFloat(), 1f)
        assertEquals(mono[0] + 7f, apart[1].toFloat(), 1f)
        assertEquals(15f, (apart[1] - apart[0]).toFloat(), 1f)
    }

    @Test
    fun defaultRendererNeedsTheSubtitleViewFirst() {
        val subtitles = SpatialSubtitles(host.activity)
        // The default renderer has no view to place until setSubtitleView is called, so
        // addToParent fails with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { subtitles.addToParent(FrameLayout(host.activity)) }
    }

    /**
     * Records each disparity it is given and reports a fixed 1000 by 500 size, which the expected
     * values below are worked against.
     */
    private class Renderer : SpatialSubtitleRenderer {
        val disparities = mutableListOf<Float>()
        override fun setDisparity(disparity: Float) {
            disparities += disparity
        }
        override fun getViewWidth() = 1000
        override fun getViewHeight() = 500
        override fun dispose() {}
    }

    @Test
    fun customRendererGetsTheDisparityAndNoViews() {
        val renderer = Renderer()
        val subtitles = SpatialSubtitles(host.activity, renderer)
        // With a custom renderer, both view calls are refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { subtitles.setSubtitleView(TextView(host.activity)) }
        assertThrows(IllegalArgumentException::class.java) { subtitles.addToParent(FrameLayout(host.activity)) }

        // setDisparity is passed on negated, as -2.5.
        subtitles.setDisparity(2.5f)
        // Cues with no map yet add nothing to the list.
        subtitles.onCuesChange(cues("Hello"))
        // 5000 of 100000 times the 1000 px width gives -50.
        subtitles.onContourMapChange(contourMap)
        // Scaled twice and offset by 1000, then clamped to at most 8.
        subtitles.setContourMapScale(2f, 1000)
        // 2 × 5000 + 1000 = 11000 gives 11 hundredths of 1000, which is -110.
        subtitles.onContourMapChange(contourMap)
        subtitles.setContourMapDisparityRange(0f, 8f)
        // The limit of 8 caps it at 8 hundredths of 1000, giving -80.
        subtitles.onContourMapChange(contourMap)
        assertEquals(listOf(-2.5f, -50f, -110f, -80f), renderer.disparities)
    }

    @Test
    fun everyCallButDisposeThrowsOnceDisposed() {
        val subtitles = SpatialSubtitles(host.activity, Renderer())
        subtitles.dispose()
        // A second dispose does not throw.
        subtitles.dispose()
        val calls = listOf<() -> Unit>(
            { subtitles.setSubtitleView(TextView(host.activity)) },
            { subtitles.addToParent(FrameLayout(host.activity) as ViewGroup) },
            { subtitles.setDisparity(1f) },
            { subtitles.onCuesChange(cues("Hello")) },
            { subtitles.onContourMapChange(contourMap) },
            { subtitles.setContourMapScale(1f, 0) },
            { subtitles.setContourMapDisparityRange(0f, 1f) },
            { subtitles.setVideoSurfaceLayout(0f, 0f, 0f, 0f) },
        )
        // Each remaining call is refused with IllegalStateException.
        for (call in calls) assertThrows(IllegalStateException::class.java) { call() }
    }
}
