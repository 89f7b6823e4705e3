/*
 * Supplies the EditorShowState model on demand; the state handler is read from the wrapped
 * StateHandlerAware on every call rather than captured when this provider is created.
 */
package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.ui.activity.StateHandlerAware

class RoxEditorShowStateObservableProvider(
  private val stateHandlerAware: StateHandlerAware
) : () -> StateObservable {
  override fun invoke() = stateHandlerAware.stateHandler.getStateModel(
      EditorShowState::class.java)
}
