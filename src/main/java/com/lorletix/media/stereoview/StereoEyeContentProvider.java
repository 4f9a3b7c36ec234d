/*
 * Supplies content drawn separately for each eye: a content version, a width and height that
 * default to 0, a stereo flag, and a per-eye draw into a rectangle that returns a boolean.
 */
package com.lorletix.media.stereoview;

import android.graphics.Canvas;
import android.graphics.RectF;

public interface StereoEyeContentProvider {
  long getContentVersion();

  default int getContentWidth() {
    return 0;
  }

  default int getContentHeight() {
    return 0;
  }

  boolean hasStereoContent();

  boolean drawEyeContent(Canvas canvas, StereoView.Eye eye, RectF rectF);
}
