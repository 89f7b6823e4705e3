/*
 * Supplies the SaveSettings model on demand; every call goes through the wrapped object's current
 * stateHandler rather than a reference stored when this provider is built.
 */
package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.ui.activity.StateHandlerAware

class RoxSaveSettingsObservableProvider(
  private val stateHandlerAware: StateHandlerAware
) : () -> StateObservable {
  override fun invoke() = stateHandlerAware.stateHandler.getStateModel(
      SaveSettings::class.java)
}
