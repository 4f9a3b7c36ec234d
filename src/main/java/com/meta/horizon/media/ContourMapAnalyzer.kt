/*
 * Maps a pixel rectangle onto a row-major grid of parallax values and returns the smallest value
 * among the grid cells the rectangle touches. The rectangle and the view size must share one
 * coordinate space, because the grid is stretched evenly over that view. A null result means the
 * grid is empty or no touched cell has a value.
 */
package com.meta.horizon.media

import android.graphics.RectF
import kotlin.math.ceil

/**
 * Analyzes contour map data to find disparity values for text cue areas.
 *
 * The contour map is a grid where each cell contains a parallax value. Text cue areas
 * are defined in pixel coordinates. This analyzer finds the minimum parallax value in
 * a cue area, which is the value closest to the viewer (disparity plane) to ensure
 * the subtitle card doesn't clip through foreground objects.
 */
class ContourMapAnalyzer {

  /**
   * Finds the minimum parallax value in the contour map cells that intersect with the given cue
   * area rectangle. Returns the minimum value, which is the closest to the viewer (disparity
   * plane), ensuring the subtitle card doesn't clip through foreground objects.
   *
   * @param cueArea The pixel-coordinate rectangle of the text cue area
   * @param contourMap The contour map data
   * @param viewWidth The width of the view in pixels
   * @param viewHeight The height of the view in pixels
   * @return The minimum parallax value in the intersecting cells, or null if no cells intersect or
   *   the cue area is invalid
   */
  fun findMinDisparityInArea(
      cueArea: RectF,
      contourMap: ContourMapData,
      viewWidth: Float,
      viewHeight: Float,
  ): Int? {
    // Without this guard, coerceIn(0, gridWidth - 1) below would get an empty range and throw.
    if (contourMap.gridWidth <= 0 || contourMap.gridHeight <= 0) {
      return null
    }

    // Calculate pixels per grid cell
    val cellWidth = viewWidth / contourMap.gridWidth
    val cellHeight = viewHeight / contourMap.gridHeight

    // Find grid cell indices that intersect with the cue area
    val minX = (cueArea.left / cellWidth).toInt().coerceIn(0, contourMap.gridWidth - 1)
    // Left and top edges round down and right and bottom edges round up less one, so partly
    // covered cells count. Example: view 1920 wide and gridWidth 16 give cellWidth 120, so left 300
    // maps to 2 and right 700 maps to ceil(5.83) - 1 = 5. Clamping maps off-view rectangles onto
    // the edge cells.
    val maxX = (ceil(cueArea.right / cellWidth).toInt() - 1).coerceIn(0, contourMap.gridWidth - 1)
    val minY = (cueArea.top / cellHeight).toInt().coerceIn(0, contourMap.gridHeight - 1)
    val maxY = (ceil(cueArea.bottom / cellHeight).toInt() - 1).coerceIn(0, contourMap.gridHeight - 1)

    // Collect all parallax values in intersecting cells
    val parallaxValues = mutableListOf<Int>()
    for (cellY in minY..maxY) {
      for (cellX in minX..maxX) {
        // The bounds check skips cells when the array is shorter than gridWidth * gridHeight.
        val index = cellY * contourMap.gridWidth + cellX
        if (index < contourMap.parallaxValues.size) {
          parallaxValues.add(contourMap.parallaxValues[index])
        }
      }
    }

    // This list is empty only when the array has no entries for any touched cell.
    if (parallaxValues.isEmpty()) {
      return null
    }

    // Return the min disparity value
    return parallaxValues.minOrNull()
  }
}
