/*
 * A render chain step that loads a payload and renders with another, with lock hooks that do
 * nothing by default.
 */
package com.lorletix.media.stereoview;

public interface RenderChainItem {
  void load(Object payload);

  void renderLocked(Object payload);

  default void onLockedRender() {}

  default void onUnlockedRender() {}
}
