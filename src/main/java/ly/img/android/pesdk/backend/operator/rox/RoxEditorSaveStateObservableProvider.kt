/*
 * Supplies the EditorSaveState model on demand; each invocation fetches it from the wrapped
 * object's stateHandler, so the lookup happens at call time rather than at construction.
 */
package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.ui.activity.StateHandlerAware

class RoxEditorSaveStateObservableProvider(
  private val stateHandlerAware: StateHandlerAware
) : () -> StateObservable {
  override fun invoke() = stateHandlerAware.stateHandler.getStateModel(
      EditorSaveState::class.java)
}
