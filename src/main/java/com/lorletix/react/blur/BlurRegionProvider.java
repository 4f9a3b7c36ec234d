/*
 * Supplies a collection of blur regions, an inverted root transform matrix and the context label
 * it belongs to.
 */
package com.lorletix.react.blur;

import android.graphics.Matrix;

import java.util.Collection;

public interface BlurRegionProvider {

  Collection<BlurRegionProvider$BlurRegion> getBlurRegions();

  Matrix getRootTransformMatrixInverted();

  String getContextLabel();
}
