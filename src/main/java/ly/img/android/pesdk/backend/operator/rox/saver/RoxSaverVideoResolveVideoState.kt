package ly.img.android.pesdk.backend.operator.rox.saver

import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.ui.activity.StateHandlerAware

/**
 * Looks up VideoState from the state handler each time it is invoked, never at construction.
 */
class RoxSaverVideoResolveVideoState constructor(private val thisStateHandlerResolve: StateHandlerAware) :
  () -> StateObservable {

  override fun invoke(): StateObservable {
    return thisStateHandlerResolve.stateHandler.getStateModel(VideoState::class.java)
  }
}
