/*
 * Supplies the TransformSettings model on demand as a no-argument function, so callers can treat
 * it like any other lambda returning a StateObservable.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.ui.activity.StateHandlerAware

class RoxSaverVideoResolveTransformSettings(private val stateHandlerAware: StateHandlerAware) :
  () -> StateObservable {

  /**
   * The handler is read on each call, not at construction, so each call performs a fresh lookup.
   */
  override fun invoke(): StateObservable {
    return stateHandlerAware.stateHandler.getStateModel(TransformSettings::class.java)
  }
}
