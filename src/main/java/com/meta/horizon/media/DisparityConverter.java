/*
 * Turns an integer disparity into a float by dividing it by 100000, either alone or multiplied by
 * a view width to give pixels.
 */
package com.meta.horizon.media;

public final class DisparityConverter {
  private static final float STEREO_SCALE_FACTOR = 100000.0f;

  public static final DisparityConverter INSTANCE = new DisparityConverter();

  private DisparityConverter() {}

  public final float convertToPixels(int disparity, int viewWidth) {
    // For example, a disparity of 5000 with a width of 1920 gives 0.05 × 1920 = 96 pixels.
    return (disparity / STEREO_SCALE_FACTOR) * viewWidth;
  }

  public final float convertToFloat(int disparity) {
    return disparity / STEREO_SCALE_FACTOR;
  }
}
