/*
 * One blur region: its rectangle, its transform matrix and its opacity, plus a factory for a
 * RenderEffect sized to a texture width, height and scale.
 */
package com.lorletix.react.blur;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.RenderEffect;

public interface BlurRegionProvider$BlurRegion {
  RenderEffect createBlurRenderEffect(int textureWidth, int textureHeight, float scale);

  float getBlurOpacity();

  RectF getRect();

  Matrix getTransformMatrix();
}
