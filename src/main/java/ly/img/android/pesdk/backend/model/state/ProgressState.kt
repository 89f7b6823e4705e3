package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/**
 * The progress of the export.
 */
open class ProgressState : StateObservable()
