package ly.img.android.pesdk.backend.operator.rox.saver

import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.ui.activity.StateHandlerAware

/**
 * Looks up TrimSettings from the state handler each time it is invoked, never at construction.
 */
class RoxSaverVideoResolveTrimSettings constructor(private val thisStateHandlerResolve: StateHandlerAware) :
  () -> StateObservable {

  override fun invoke(): StateObservable {
    return thisStateHandlerResolve.stateHandler.getStateModel(TrimSettings::class.java)
  }
}
