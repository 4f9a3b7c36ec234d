/*
 * What a delegate's reloadedRenderState hands to one render chain item: the pop out and its
 * parallax, the border radius, and the callback that records an eye into a node. It holds the
 * node of each eye that the callback records into.
 */
package com.lorletix.media.stereoview;

import android.graphics.RenderNode;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class StereoRenderState {
  private int popOut;
  private boolean popOutParallax;
  private float borderRadius;
  private Function2<RenderNode, StereoView.Eye, Unit> loadRenderNodes;
  private final RenderNode leftNode = new RenderNode("StereoRenderStateLeft");
  private final RenderNode rightNode = new RenderNode("StereoRenderStateRight");

  public void setPopOut(int popOut) {
    this.popOut = popOut;
  }

  public int getPopOut() {
    return popOut;
  }

  public void setPopOutParallax(boolean popOutParallax) {
    this.popOutParallax = popOutParallax;
  }

  public boolean getPopOutParallax() {
    return popOutParallax;
  }

  public void setBorderRadius(float borderRadius) {
    this.borderRadius = borderRadius;
  }

  public float getBorderRadius() {
    return borderRadius;
  }

  public void setLoadRenderNodes(Function2<RenderNode, StereoView.Eye, Unit> loadRenderNodes) {
    this.loadRenderNodes = loadRenderNodes;
  }

  /** Takes the settings and callback of another state, keeping this state's own nodes. */
  public void set(StereoRenderState other) {
    popOut = other.popOut;
    popOutParallax = other.popOutParallax;
    borderRadius = other.borderRadius;
    loadRenderNodes = other.loadRenderNodes;
  }

  public RenderNode getNode(StereoView.Eye eye) {
    return eye == StereoView.Eye.Left ? leftNode : rightNode;
  }

  /** Records both eye nodes through the callback; false when no callback was set yet. */
  public boolean loadRenderNodes() {
    if (loadRenderNodes == null) {
      return false;
    }
    loadRenderNodes.invoke(leftNode, StereoView.Eye.Left);
    loadRenderNodes.invoke(rightNode, StereoView.Eye.Right);
    return true;
  }
}
