/*
 * Callback that receives the context label whose blur regions changed.
 */
package com.lorletix.react.blur;

public interface BlurProviderSource$BlurRegionChangeListener {
  void onBlurRegionsChanged(String contextLabel);
}
