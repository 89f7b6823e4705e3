/*
 * Supplies the TrimSettings model by looking it up from the wrapped object's stateHandler each
 * time it is invoked, not once at construction.
 */
package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.ui.activity.StateHandlerAware

class RoxTrimSettingsObservableProvider(
  private val stateHandlerAware: StateHandlerAware
) : () -> StateObservable {
  override fun invoke() = stateHandlerAware.stateHandler.getStateModel(
      TrimSettings::class.java
  )
}
