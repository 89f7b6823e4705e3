/*
 * Holds whether the editor is exporting, and turns each change of that flag into EXPORT_START or
 * EXPORT_DONE through the state handler.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/**
 * Whether the editor exports.
 */
open class EditorSaveState : StateObservable() {
    @Volatile
    var isInExportMode = false
        set(value) {
            // Only a real change dispatches, so setting the same value twice sends one event, not
            // two.
            if (field != value) {
                field = value
                dispatchEvent(if (value) Event.EXPORT_START else Event.EXPORT_DONE)
            }
        }

    @ImglyEvents
    object Event {
        const val EXPORT_START = "EditorSaveState.EXPORT_START"
        const val EXPORT_DONE = "EditorSaveState.EXPORT_DONE"
    }
}
