/*
 * An eye content provider that wraps a source provider: it draws a background for each eye, then
 * the eye content, which the delegate shifts by the disparity in between.
 */
package com.lorletix.media.stereoview;

import android.graphics.Canvas;
import android.graphics.RectF;

public interface TransformingStereoEyeContentProvider extends StereoEyeContentProvider {
  void setSource(StereoEyeContentProvider source);

  void drawBackground(Canvas canvas, StereoView.Eye eye, RectF destination);

  boolean drawEyeContent(Canvas canvas, StereoView.Eye eye, RectF destination, boolean withBackground);
}
