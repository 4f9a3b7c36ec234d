/*
 * Supplies a collection of blur regions, an inverted root transform matrix and the context label
 * it belongs to.
 */
package com.lorletix.react.blur;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.RenderEffect;

import java.util.Collection;

public interface BlurRegionProvider {

  Collection<BlurRegion> getBlurRegions();

  Matrix getRootTransformMatrixInverted();

  String getContextLabel();

  /*
   * One blur region: its rectangle, its transform matrix and its opacity, plus a factory for a
   * RenderEffect sized to a texture width, height and scale.
   */
  interface BlurRegion {
    RenderEffect createBlurRenderEffect(int textureWidth, int textureHeight, float scale);

    float getBlurOpacity();

    RectF getRect();

    Matrix getTransformMatrix();
  }
}
