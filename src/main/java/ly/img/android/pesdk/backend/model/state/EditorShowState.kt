package ly.img.android.pesdk.backend.model.state

import android.graphics.RectF
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/**
 * How the editor shows the image. The editor announces "EditorShowState.PAUSE", "RESUME" and
 * "SHUTDOWN" through dispatchEvent.
 */
open class EditorShowState : StateObservable() {
    /**
     * Volatile, so a thread that checks it sees a finish set on another thread at once.
     */
    @Volatile
    var isFinishingNow = false

    /**
     * Where the image is shown.
     */
    val imageRectF = RectF()
}
