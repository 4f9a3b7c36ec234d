/*
 * A render chain step that loads onto and renders onto a canvas, with lock hooks that do nothing
 * by default.
 */
package com.lorletix.media.stereoview;

public interface RenderChainItem {
  void load(Object canvas);

  void renderLocked(Object canvas);

  default void onLockedRender() {}

  default void onUnlockedRender() {}
}
