/*
 * Supplies the VideoCompositionSettings model on demand; each invocation reads the stateHandler
 * from the wrapped StateHandlerAware and fetches the model by class, so nothing is cached here.
 */
package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.ui.activity.StateHandlerAware

class RoxVideoCompositionSettingsObservableProvider(
  private val stateHandlerAware: StateHandlerAware
) : () -> StateObservable {
  override fun invoke() = stateHandlerAware.stateHandler.getStateModel(
      VideoCompositionSettings::class.java)
}
