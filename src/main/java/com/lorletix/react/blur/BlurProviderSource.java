/*
 * Source of blur region providers that are looked up by context label, one at a time or as a list,
 * and that takes listeners for region-change notices.
 */
package com.lorletix.react.blur;

import java.util.List;

public interface BlurProviderSource {
  void addBlurRegionChangeListener(BlurProviderSource$BlurRegionChangeListener listener);

  BlurRegionProvider getProvider(String contextLabel);

  List<BlurRegionProvider> getProviders(List<String> contextLabels);

  void removeBlurRegionChangeListener(BlurProviderSource$BlurRegionChangeListener listener);
}
