/*
 * Source of blur region providers that are looked up by context label, one at a time or as a list,
 * and that takes listeners for region-change notices.
 */
package com.lorletix.react.blur;

import java.util.List;

public interface BlurProviderSource {
  void addBlurRegionChangeListener(BlurRegionChangeListener listener);

  BlurRegionProvider getProvider(String contextLabel);

  List<BlurRegionProvider> getProviders(List<String> contextLabels);

  void removeBlurRegionChangeListener(BlurRegionChangeListener listener);

  /*
   * Callback that receives the context label whose blur regions changed.
   */
  interface BlurRegionChangeListener {
    void onBlurRegionsChanged(String contextLabel);
  }
}
