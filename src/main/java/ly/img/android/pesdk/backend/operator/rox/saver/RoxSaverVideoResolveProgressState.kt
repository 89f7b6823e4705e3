package ly.img.android.pesdk.backend.operator.rox.saver

import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.ui.activity.StateHandlerAware

/**
 * Looks up ProgressState from the state handler each time it is invoked, never at construction.
 */
class RoxSaverVideoResolveProgressState constructor(private val thisStateHandlerResolve: StateHandlerAware) :
  () -> StateObservable {

  override fun invoke(): StateObservable {
    return thisStateHandlerResolve.stateHandler.getStateModel(ProgressState::class.java)
  }
}
