/*
 * Supplies the VideoState model by fetching it from the wrapped object's stateHandler at call
 * time, so no model reference is held between calls.
 */
package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.ui.activity.StateHandlerAware

class RoxVideoStateObservableProvider(
  private val stateHandlerAware: StateHandlerAware
) : () -> StateObservable {
  override fun invoke() = stateHandlerAware.stateHandler.getStateModel(VideoState::class.java)
}
