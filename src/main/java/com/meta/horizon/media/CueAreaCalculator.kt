/*
 * Turns the first text cue into a pixel rectangle in view coordinates, using two StaticLayout
 * passes. The first pass, at the widest allowed width, measures the text. Cue position and anchor
 * then place that width. The second pass, at the placed width, gives tight line extents, and
 * padding is added to them. The vertical span comes from the cue line settings and the full layout
 * height, or from a bottom margin when no line is set. Only the first cue in the list is measured.
 */
package com.meta.horizon.media

import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.media3.common.text.Cue
import com.google.common.collect.ImmutableList
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Calculates the pixel-coordinate rectangle for a text cue area.
 *
 * Uses Android's StaticLayout to accurately calculate text dimensions and position based on
 * cue alignment properties. The returned rectangle represents the area covered by the cue text,
 * including padding.
 */
class CueAreaCalculator(private val displayConfig: DisplayConfig) {

  /**
   * Calculates the pixel-coordinate rectangle for a text cue with default subtitle layout params.
   *
   * @param cues The list of text cues to calculate areas for
   * @param viewWidth The width of the view in pixels
   * @param viewHeight The height of the view in pixels
   * @return RectF representing the cue area, or null if cues are empty/invalid
   */
  fun calculate(
      cues: ImmutableList<Cue>,
      viewWidth: Float,
      viewHeight: Float,
  ): RectF? = calculate(cues, viewWidth, viewHeight, CueLayoutParams())

  /**
   * Calculates the pixel-coordinate rectangle for a text cue with layout params for text size
   * and vertical position (subtitles vs captions).
   */
  fun calculate(
      cues: ImmutableList<Cue>,
      viewWidth: Float,
      viewHeight: Float,
      cueLayout: CueLayoutParams = CueLayoutParams(),
  ): RectF? {
    if (cues.isEmpty()) return null

    // Later cues in the list are ignored.
    val cue = cues.firstOrNull() ?: return null

    val cueText = cue.text ?: return null
    if (cueText.isEmpty()) return null

    // Example: viewHeight 1080 with the default fraction 0.0533 and scale 1 gives textSize 57.56,
    // and padding (0.125 * 57.56 + 0.5).toInt() = 7, so a 1920 view leaves 1906 px of padded
    // width.
    val fontScale = if (cueLayout.applyUserFontScale) displayConfig.fontScale else 1f
    val textSize = cueLayout.textSizeFraction * viewHeight * fontScale
    val padding = (DEFAULT_PADDING_SIZE_RATIO * textSize + 0.5f).toInt()
    val paddedParentWidth = viewWidth.toInt() - (padding * 2)
    // A set cue.size is a fraction of the padded width, so size 0.5 allows 953 px in the example
    // above.
    val maximumCueWidth =
        if (cue.size != Cue.DIMEN_UNSET) (paddedParentWidth * cue.size).toInt()
        else paddedParentWidth
    // StaticLayout needs a positive width, so a narrow view or a tiny size ends the calculation
    // here.
    if (maximumCueWidth <= 0) return null

    val textAlignment = cue.textAlignment ?: Layout.Alignment.ALIGN_CENTER

    val textPaint = TextPaint()
    textPaint.apply {
      isAntiAlias = true
      isSubpixelText = true
      this.textSize = textSize
      typeface = cueLayout.typeface
    }

    // Build a StaticLayout at the maximum cue width.
    val cueTextLayout =
        StaticLayout.Builder.obtain(cueText, 0, cueText.length, textPaint, maximumCueWidth)
            .setAlignment(textAlignment)
            .setIncludePad(true)
            .build()

    val cueTextHeight = cueTextLayout.height

    // Retrieve the exact width in case it's less than the computed maximum width.
    var imageWidth = 0
    // The widest line gives the real text width, which can be less than the maximum width.
    for (i in 0 until cueTextLayout.lineCount) {
      imageWidth =
          max(
              imageWidth,
              ceil(cueTextLayout.getLineWidth(i).toDouble()).toInt(),
          )
    }
    // A cue with an explicit size keeps its full box width even when its text is shorter.
    if (cue.size != Cue.DIMEN_UNSET && imageWidth < maximumCueWidth) {
      imageWidth = maximumCueWidth
    }
    var totalTextWidth = imageWidth + (padding * 2)

    // Calculate the left edge from the cue position and anchor.
    var imageLeft: Int
    // The position is a fraction of the view width, and the anchor moves the box from that point.
    // Example: position 0.5 in 1920 gives 960, and a middle anchor with width 400 gives (1920 -
    // 400) / 2 = 760. The box is then clipped to the view, which narrows the width instead of
    // shifting the box.
    if (cue.position != Cue.DIMEN_UNSET) {
      imageLeft = Math.round(viewWidth * cue.position)
      val positionAnchor: Int = cue.positionAnchor
      if (positionAnchor == Cue.ANCHOR_TYPE_MIDDLE) {
        imageLeft = (imageLeft * 2 - totalTextWidth) / 2
      } else if (positionAnchor == Cue.ANCHOR_TYPE_END) {
        imageLeft = imageLeft - totalTextWidth
      }
      imageLeft = max(imageLeft, 0)
      val right = min(imageLeft + totalTextWidth, viewWidth.toInt())
      totalTextWidth = right - imageLeft
    } else {
      // With no position, the box is centered and is not clipped, so the left edge can be negative
      // for a box wider than the view.
      imageLeft = ((viewWidth.toInt() - totalTextWidth) / 2)
    }

    if (totalTextWidth <= 0) return null

    // Now re-run layout to get actual text bounds
    val preciseTextLayout =
        StaticLayout.Builder.obtain(cueText, 0, cueText.length, textPaint, totalTextWidth)
            .setAlignment(textAlignment)
            .setIncludePad(true)
            .build()

    // Iterate through lines to find min/max horizontal extents of the actual text content
    var textLeft = Float.MAX_VALUE
    var textRight = 0f
    for (i in 0 until preciseTextLayout.lineCount) {
      textLeft = min(textLeft, preciseTextLayout.getLineLeft(i))
      textRight = max(textRight, preciseTextLayout.getLineRight(i))
    }

    // Apply padding to the tight text bounds
    // The text bounds are relative to the layout (0,0), so we offset by imageLeft
    var finalLeft = imageLeft + textLeft - padding
    var finalRight = imageLeft + textRight + padding

    // Clamp to view bounds to ensure valid rect
    finalLeft = finalLeft.coerceIn(0f, viewWidth)
    finalRight = finalRight.coerceIn(0f, viewWidth)

    // A box clipped entirely outside the view gives no area.
    if (finalRight <= finalLeft) return null

    // Calculate the vertical position
    var cueTextTop: Int

    // Default to bottom if line is unset
    if (cue.line == Cue.DIMEN_UNSET) {
      val bottomPadding = (cueLayout.bottomPaddingFraction * viewHeight).toInt()
      cueTextTop = (viewHeight.toInt() - cueTextHeight) - bottomPadding
    } else {
      // A fractional line works like the horizontal position: it scales the view height, then the
      // line anchor moves the top by half or all of the text height.
      if (cue.lineType == Cue.LINE_TYPE_FRACTION) {
        cueTextTop = Math.round(cue.line * viewHeight)
        val lineAnchor: Int = cue.lineAnchor
        if (lineAnchor == Cue.ANCHOR_TYPE_MIDDLE) {
          cueTextTop = (cueTextTop * 2 - cueTextHeight) / 2
        } else if (lineAnchor == Cue.ANCHOR_TYPE_END) {
          cueTextTop = cueTextTop - cueTextHeight
        }
      } else {
        // Number of lines case
        val firstLineHeight = cueTextLayout.getLineBottom(0) - cueTextLayout.getLineTop(0)
        cueTextTop =
            if (cue.line >= 0) {
              Math.round(cue.line * firstLineHeight)
            } else {
              Math.round((cue.line + 1) * firstLineHeight) + viewHeight.toInt() - cueTextHeight
            }
      }

      // Keep the cue inside the view vertically
      val viewHeightInt = viewHeight.toInt()
      // Only cues with a set line are clamped into the view, and the bottom check comes first, so
      // text taller than the view ends up with a negative top.
      if (cueTextTop + cueTextHeight > viewHeightInt) {
        cueTextTop = viewHeightInt - cueTextHeight
      } else if (cueTextTop < 0) {
        cueTextTop = 0
      }
    }

    // The horizontal edges use the padded tight text bounds, while the vertical span uses the full
    // layout height from the first pass.
    return RectF(
        finalLeft,
        cueTextTop.toFloat(),
        finalRight,
        (cueTextTop + cueTextHeight).toFloat(),
    )
  }

  companion object {
    /**
     * Padding is one eighth of the text size on each side.
     */
    private const val DEFAULT_PADDING_SIZE_RATIO = 0.125f
  }
}
