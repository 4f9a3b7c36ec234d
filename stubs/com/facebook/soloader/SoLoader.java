/*
 * Stand-in for the native library loader that MultiViewHardwareBuffer and
 * StereoFrameLayoutRenderer call. It holds only the two members they use: init has no library
 * paths to set up here, and loadLibrary hands on to System.loadLibrary.
 */
package com.facebook.soloader;

import android.content.Context;

public final class SoLoader {
  private SoLoader() {}

  public static void init(Context context, int flags) {}

  public static boolean loadLibrary(String shortName) {
    System.loadLibrary(shortName);
    return true;
  }
}
