/*
 * Contract for a renderer that takes a float disparity, reports its view size and is disposed when
 * done.
 */
package com.meta.horizon.media;

public interface SpatialSubtitleRenderer {

  void setDisparity(float disparity);

  int getViewWidth();

  int getViewHeight();

  void dispose();

  default CueLayoutParams getCueLayoutParams() {
    return new CueLayoutParams();
  }
}
