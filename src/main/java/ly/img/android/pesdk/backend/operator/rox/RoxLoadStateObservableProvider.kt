/*
 * Supplies the LoadState model by asking the wrapped object's stateHandler on each invocation, so
 * the lookup is deferred until the provider is called.
 */
package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.ui.activity.StateHandlerAware

class RoxLoadStateObservableProvider(
  private val stateHandlerAware: StateHandlerAware
) : () -> StateObservable {
  override fun invoke() = stateHandlerAware.stateHandler.getStateModel(LoadState::class.java)
}
