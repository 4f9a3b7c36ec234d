/*
 * Joins a cue rectangle, the latest contour map and the video surface layout into one pixel
 * disparity, which it reports through onDisparityComputed. Cue changes, contour map changes and
 * surface layout changes each run updateDisparity. That method shifts the cue rectangle from view
 * coordinates into surface coordinates and finds the smallest grid value under it. The value is
 * then scaled, offset and clamped before it is converted to pixels. Scale, offset and range
 * setters only store values, so those values apply on the next such update. Nothing is reported
 * until both a cue area and a contour map exist.
 */
package com.meta.horizon.media

import android.graphics.RectF
import android.util.Log
import androidx.media3.common.text.Cue
import com.google.common.collect.ImmutableList

/**
 * Manages disparity calculation for text cues based on contour map analysis.
 *
 * This class encapsulates the logic of:
 * - Calculating cue area rectangles from text cues
 * - Analyzing contour map data to find minimum disparity values
 * - Applying disparity scale and offset adjustments
 * - Converting contour map values to pixel disparity
 */
class DisparityResolver(
    displayConfig: DisplayConfig,
    private val viewDimensionProvider: () -> Pair<Int, Int>,
    private val cueLayoutParamsProvider: () -> CueLayoutParams = { CueLayoutParams() },
    private val onDisparityComputed: (Float) -> Unit,
) {
  private val cueAreaCalculator = CueAreaCalculator(displayConfig)
  private val contourMapAnalyzer = ContourMapAnalyzer()
  private val logger = ThrottledLogger(TAG)

  // Holds the latest grid, which is replaced whole on each change and never cleared.
  private var contourMapData: ContourMapData? = null
  // The rectangle is in view pixels, and it is null when the first cue gives no area.
  var cueAreaRect: RectF? = null
    private set

  // This is cueAreaRect shifted by the surface origin, the space in which the grid is laid over
  // the surface.
  var adjustedCueAreaRect: RectF? = null
    private set

  // Scale and offset act on raw grid values before clamping.
  private var contourMapScale: Float = 1.0f
  private var contourMapOffset: Int = 0
  // The clamp bounds are in grid units, which are 1000 times the -100..100 range given to the
  // setter.
  private var disparityMin: Int = MIN_DISPARITY
  private var disparityMax: Int = MAX_DISPARITY
  // A zero surface width or height makes updateDisparity fall back to the view dimensions.
  private var videoSurfaceLeft = 0f
  private var videoSurfaceTop = 0f
  private var videoSurfaceWidth = 0f
  private var videoSurfaceHeight = 0f

  /**
   * Sets the video surface layout information for coordinate transformation.
   *
   * @param left Left edge of video surface in pixels
   * @param top Top edge of video surface in pixels
   * @param width Width of video surface in pixels
   * @param height Height of video surface in pixels
   */
  fun setVideoSurfaceLayout(left: Float, top: Float, width: Float, height: Float) {
    videoSurfaceLeft = left
    videoSurfaceTop = top
    videoSurfaceWidth = width
    videoSurfaceHeight = height
    Log.d(TAG, "Video surface layout: $left, $top, $width, $height")
    // Re-apply the surface offset and recompute disparity with the new layout.
    updateDisparity()
  }

  /**
   * Sets the contour map disparity scale and offset.
   *
   * @param scale Scale factor for disparity
   * @param offset Offset for disparity in contour map units
   */
  fun setContourMapScale(scale: Float, offset: Int) {
    // Nothing is recomputed here, so the new values apply when the next cue, map or layout change
    // arrives.
    contourMapScale = scale
    contourMapOffset = offset
  }

  /**
   * Sets the contour map disparity range to which computed disparity values are clamped.
   *
   * @param minDisparity Minimum disparity value (-100 to 100 range)
   * @param maxDisparity Maximum disparity value (-100 to 100 range)
   */
  fun setContourMapDisparityRange(minDisparity: Float, maxDisparity: Float) {
    require(minDisparity <= maxDisparity) {
      "min ($minDisparity) must not be greater than max ($maxDisparity)"
    }
    // Example: 2.5 becomes 2500, and -150 clamps to -100 and becomes -100000, the lowest value in
    // MIN_DISPARITY.
    disparityMin = (minDisparity.coerceIn(-100f, 100f) * 1000f).toInt()
    disparityMax = (maxDisparity.coerceIn(-100f, 100f) * 1000f).toInt()
  }

  /**
   * Updates disparity from cues. Resets cue area to null when cues are cleared, then calculates
   * area, adjusted area, and resolved disparity so callbacks stay in sync.
   */
  fun onCuesChange(cues: ImmutableList<Cue>) {
    val (viewWidth, viewHeight) = viewDimensionProvider()
    // When the view has no size yet, the previous cue area is kept and no update runs.
    if (viewWidth > 0 && viewHeight > 0) {
      // An empty cue list gives null, which clears the adjusted rectangle in updateDisparity and
      // stops callbacks until cues return.
      cueAreaRect =
          cueAreaCalculator.calculate(
              cues,
              viewWidth.toFloat(),
              viewHeight.toFloat(),
              cueLayoutParamsProvider(),
          )
      updateDisparity()
    }
  }

  /**
   * Updates disparity from contour map. Recalculates disparity and invokes onDisparityComputed
   * when the cue area is available.
   */
  fun onContourMapChange(contourMapEntry: ContourMapData) {
    contourMapData = contourMapEntry
    updateDisparity()
  }

  /**
   * Offsets the cue area into video surface coordinates and, when a contour map is available,
   * resolves the disparity for that area.
   */
  private fun updateDisparity() {

    // The rectangle is copied so that cueAreaRect stays in view coordinates, and the adjusted
    // rectangle is refreshed before any early return.
    adjustedCueAreaRect =
        cueAreaRect?.let { rect ->
          RectF(rect).apply { offset(-videoSurfaceLeft, -videoSurfaceTop) }
        }

    val currentCueArea = adjustedCueAreaRect ?: return
    val currentContourMap = contourMapData ?: return

    val (viewWidth, viewHeight) = viewDimensionProvider()
    if (viewWidth <= 0 || viewHeight <= 0) {
      logger.warn(
          "view_dimensions",
          "Invalid view dimensions: ${viewWidth}x$viewHeight",
      )
      return
    }

    val surfaceWidth = if (videoSurfaceWidth > 0) videoSurfaceWidth else viewWidth.toFloat()
    val surfaceHeight = if (videoSurfaceHeight > 0) videoSurfaceHeight else viewHeight.toFloat()

    // Use video surface dimensions for contour map coordinate mapping
    val minDisparity =
        contourMapAnalyzer.findMinDisparityInArea(
            currentCueArea,
            currentContourMap,
            surfaceWidth,
            surfaceHeight,
        )

    // Example: base 1200 with scale 1.5 gives 1800, and offset -300 gives 1500, which is inside
    // the default clamp range.
    val pixelDisparity = minDisparity?.let { baseValue ->
      // Apply scale first, then offset, then clamp to the configured range
      val adjustedValue = ((baseValue * contourMapScale).toInt() + contourMapOffset)
          .coerceIn(disparityMin, disparityMax)

      convertContourMapValueToPixelDisparity(
          adjustedValue,
          viewWidth = surfaceWidth.toInt(),
          viewHeight = surfaceHeight.toInt(),
      )
    }

    // No callback runs when no cells matched or the dimensions are invalid.
    if (pixelDisparity != null) {
      onDisparityComputed(pixelDisparity)
    }
  }

  /**
   * Converts contour map value to pixel disparity as a single float value:
   * disparity = -viewWidth * convertedContourMapValue
   *
   * @param contourMapValue The disparity value from the contour map (-100000 to 100000 range)
   * @param viewWidth The width of the viewing area in pixels
   * @param viewHeight The height of the viewing area in pixels
   * @return Pixel disparity as a single float value, or null if the view dimensions are invalid
   */
  fun convertContourMapValueToPixelDisparity(
      contourMapValue: Int,
      viewWidth: Int,
      viewHeight: Int,
  ): Float? {
    // Validate contour map value range
    val validatedContourMapValue =
        if (contourMapValue < MIN_DISPARITY || contourMapValue > MAX_DISPARITY) {
          // This second clamp uses the fixed full range, not the configured one, so it catches
          // values from callers outside updateDisparity.
          logger.warn(
              "contour_map_range",
              "Contour map value $contourMapValue out of range, $contourMapValue",
          )
          contourMapValue.coerceIn(MIN_DISPARITY, MAX_DISPARITY)
        } else {
          contourMapValue
        }

    // The view dimensions are checked after the range clamp, so an out-of-range value still logs a
    // warning before null is returned.
    if (viewWidth <= 0 || viewHeight <= 0) {
      logger.warn("view_dimensions", "Invalid view dimensions: ${viewWidth}x$viewHeight")
      return null
    }

    // Scale the converted contour map value by the negative view width
    return -viewWidth * DisparityConverter.INSTANCE.convertToFloat(validatedContourMapValue)
  }

  companion object {
    private const val TAG = "DisparityResolver"

    /**
     * These bounds equal ±100 times the 1000 factor used in setContourMapDisparityRange.
     */
    private const val MIN_DISPARITY = -100000
    private const val MAX_DISPARITY = 100000
  }
}
