/*
 * An empty final class with no members, so it offers nothing to call.
 */
package com.lorletix.media.stereoview;

public final class StereoRenderableQueueKt {
}
