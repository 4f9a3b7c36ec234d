/*
 * Forwards an observed lifecycle to a MultiLayerPresenter: resume calls onActivityResumed and
 * destroy calls destroy, while the presenter field stays assignable at any time.
 */
package com.lorletix.vrshell.multilayer

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// a loose wrapper for lifecycle functions to be used in a LifecycleEventObserver
class LifecycleWrapper : LifecycleEventObserver {
  var presenter: MultiLayerPresenter? = null

  override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
    // All other events are ignored, and nothing happens while presenter is null.
    if (event == Lifecycle.Event.ON_RESUME) {
      presenter?.onActivityResumed()
    } else if (event == Lifecycle.Event.ON_DESTROY) {
      presenter?.destroy()
    }
  }
}
