/*
 * Tests the pieces under SpatialSubtitles directly. CueAreaCalculator places one cue in a 1000 by
 * 500 view. ContourMapAnalyzer takes the minimum over the grid cells that a rectangle touches.
 * DisparityResolver turns the cues, the map, the scale, the offset, the clamp range and the video
 * surface layout into reported disparities, each worked as map value over 100000 times a width,
 * negated. ThrottledLogger drops repeat warnings per key within an interval.
 */
package com.meta.horizon.media

import android.graphics.RectF
import androidx.media3.common.text.Cue
import com.google.common.collect.ImmutableList
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SubtitleRulesTest {
    private val calculator = CueAreaCalculator(DisplayConfig(1f))

    /**
     * Computes the area of one "Hello" cue in a 1000 by 500 view after the block adjusts its
     * builder; !! fails the test when null comes back.
     */
    private fun area(cue: Cue.Builder.() -> Unit) =
        calculator.calculate(ImmutableList.of(Cue.Builder().setText("Hello").apply(cue).build()), 1000f, 500f)!!

    @Test
    fun cueAreaFollowsPositionAnchorAndLine() {
        // The default cue is centred at 500, and its bottom sits 8 percent above the foot: 500 ×
        // 0.92 = 460.
        val bottom = area {}
        assertEquals(500f, bottom.centerX(), 1f)
        assertEquals(460f, bottom.bottom)

        // A start anchor puts the left edge at position times width, 0.25 × 1000 = 250; an end
        // anchor puts the right edge there instead, 750.
        assertEquals(250f, area { setPosition(0.25f).setPositionAnchor(Cue.ANCHOR_TYPE_START) }.left, 1f)
        assertEquals(750f, area { setPosition(0.75f).setPositionAnchor(Cue.ANCHOR_TYPE_END) }.right, 1f)
        // A fractional line puts the top at 0.1 × 500 = 50, or with an end anchor the bottom at
        // 0.3 × 500 = 150.
        assertEquals(50f, area { setLine(0.1f, Cue.LINE_TYPE_FRACTION) }.top)
        assertEquals(150f, area { setLine(0.3f, Cue.LINE_TYPE_FRACTION).setLineAnchor(Cue.ANCHOR_TYPE_END) }.bottom)
        // Line number 0 is the top edge, and -1 ends at the bottom edge.
        assertEquals(0f, area { setLine(0f, Cue.LINE_TYPE_NUMBER) }.top)
        assertEquals(500f, area { setLine(-1f, Cue.LINE_TYPE_NUMBER) }.bottom)
        // A line past the bottom is pulled back into the view.
        assertEquals(500f, area { setLine(0.99f, Cue.LINE_TYPE_FRACTION) }.bottom)

        // An empty list and a cue with empty text both yield null.
        assertNull(calculator.calculate(ImmutableList.of(), 1000f, 500f))
        assertNull(calculator.calculate(ImmutableList.of(Cue.Builder().setText("").build()), 1000f, 500f))
    }

    private val analyzer = ContourMapAnalyzer()

    /** A 4 by 4 grid whose values fall from 1000 by one per cell, in row-major order. */
    private val falling = ContourMapData(4, 4, IntArray(16) { 1000 - it })

    @Test
    fun contourMapMinimumOverTheCellsTouched() {
        // Edges round outwards to the cells covered: (150, 150)-(250, 250) over 100 px cells reaches cell (2, 2).
        assertEquals(990, analyzer.findMinDisparityInArea(RectF(150f, 150f, 250f, 250f), falling, 400f, 400f))
        // A rectangle wholly above and to the left of the grid gives 1000, the value of cell (0,
        // 0).
        assertEquals(1000, analyzer.findMinDisparityInArea(RectF(-500f, -500f, -400f, -400f), falling, 400f, 400f))
        // An empty grid yields null.
        assertNull(analyzer.findMinDisparityInArea(RectF(0f, 0f, 10f, 10f), ContourMapData(0, 0, IntArray(0)), 400f, 400f))

        val short = ContourMapData(4, 4, IntArray(5) { 7 })
        // Cells 10, 11, 14 and 15 lie beyond the five values given, so there is no minimum, while
        // cell 0 still reads 7.
        assertNull(analyzer.findMinDisparityInArea(RectF(250f, 250f, 350f, 350f), short, 400f, 400f))
        assertEquals(7, analyzer.findMinDisparityInArea(RectF(0f, 0f, 50f, 50f), short, 400f, 400f))
    }

    @Test
    fun resolverScalesOffsetsClampsAndWaitsForBothInputs() {
        val results = mutableListOf<Float>()
        val resolver = DisparityResolver(DisplayConfig(1f), { 1000 to 500 }, onDisparityComputed = { results += it })
        val map = ContourMapData(4, 4, IntArray(16) { 5000 })
        resolver.onContourMapChange(map)
        // A map that arrives before any cues reports nothing.
        assertTrue(results.isEmpty())
        // Once the cues arrive, the held map gives 5000 of 100000 times 1000, which is -50. Scale
        // 2 and offset -1000 then give 9000, which is -90. The upper limit of 5 caps that at 5
        // hundredths of 1000, which is -50.
        resolver.onCuesChange(ImmutableList.of(Cue.Builder().setText("Hello").build()))
        resolver.setContourMapScale(2f, -1000)
        resolver.onContourMapChange(map)
        resolver.setContourMapDisparityRange(-100f, 5f)
        resolver.onContourMapChange(map)
        assertEquals(listOf(-50f, -90f, -50f), results)
        // A minimum above the maximum is rejected.
        assertThrows(IllegalArgumentException::class.java) { resolver.setContourMapDisparityRange(1f, 0f) }

        // Without cues nothing is reported.
        resolver.onCuesChange(ImmutableList.of())
        resolver.onContourMapChange(map)
        // The total stays at the three from above.
        assertEquals(3, results.size)
    }

    @Test
    fun resolverMapsTheCueIntoTheVideoSurface() {
        val results = mutableListOf<Float>()
        val resolver = DisparityResolver(DisplayConfig(1f), { 1000 to 500 }, onDisparityComputed = { results += it })
        // Row 2 holds 1000 and row 3 5000: the bottom cue lies in row 3 of the view, rows 2 to 3 of the surface.
        val map = ContourMapData(4, 4, IntArray(16) { if (it / 4 == 2) 1000 else 5000 })
        resolver.onCuesChange(ImmutableList.of(Cue.Builder().setText("Hello").build()))
        resolver.onContourMapChange(map)
        // The cue rectangle is moved up by the surface's 250 px top and reaches the row holding
        // 1000; 1000 of 100000 times the 800 px width gives -8.
        resolver.setVideoSurfaceLayout(0f, 250f, 800f, 250f)
        assertEquals(resolver.cueAreaRect!!.top - 250f, resolver.adjustedCueAreaRect!!.top)
        assertEquals(listOf(-50f, -8f), results)
    }

    @Test
    fun throttledLoggerWarnsOncePerIntervalAndKey() {
        val logger = ThrottledLogger("Throttled")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        logger.warn("a", "first")
        // A second warning under the same key within the interval is dropped, while another key
        // logs at once.
        logger.warn("a", "dropped")
        logger.warn("b", "other key")
        ShadowSystemClock.advanceBy(Duration.ofMillis(999))
        // At 999 ms the key is still held back; at 1000 ms it logs again.
        logger.warn("a", "dropped")
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        logger.warn("a", "second")
        assertEquals(listOf("first", "other key", "second"), ShadowLog.getLogsForTag("Throttled").map { it.msg })
    }
}
