/*
 * Holds a grid size and its row-major parallax values, with value equality that compares the array
 * contents. An index is row * gridWidth + column, and the array length is not checked against the
 * grid size.
 */
package com.meta.horizon.media

/**
 * Simple data class for parallax-based contour data.
 */
data class ContourMapData(
    val gridWidth: Int,
    val gridHeight: Int,
    val parallaxValues: IntArray, // Normalized parallax values
) {
  // Arrays are compared by content rather than by reference.
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ContourMapData) return false
    return gridWidth == other.gridWidth &&
        gridHeight == other.gridHeight &&
        parallaxValues.contentEquals(other.parallaxValues)
  }

  /**
   * The hash mixes the same three fields that equals compares, so equal instances hash alike.
   */
  override fun hashCode(): Int {
    var result = gridWidth
    result = 31 * result + gridHeight
    result = 31 * result + parallaxValues.contentHashCode()
    return result
  }
}
