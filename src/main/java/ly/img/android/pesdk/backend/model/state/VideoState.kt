package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/**
 * The play state of the video preview and of the export.
 */
open class VideoState : StateObservable() {
    @Volatile
    var durationInNano: Long = 0

    @Volatile
    var previewPlayTimeInNano: Long = 0

    /**
     * A seek moves the preview time there.
     */
    var seekTimeInNano: Long = 0
        set(value) {
            // The preview time is written too, even when the seek time is unchanged.
            field = value
            previewPlayTimeInNano = value
        }

    /**
     * A part that plays on its own, or null for the whole composition.
     */
    var selectedPart: CompositionPart? = null

    @Volatile
    var isPlaying = false
        set(value) {
            // Only a real change dispatches, so VIDEO_START and VIDEO_STOP always alternate.
            if (field != value) {
                field = value
                dispatchEvent(if (value) Event.VIDEO_START else Event.VIDEO_STOP)
            }
        }

    @Volatile
    var inSeekMode = false
        set(value) {
            // As with isPlaying, SEEK_START and SEEK_STOP always alternate.
            if (field != value) {
                field = value
                dispatchEvent(if (value) Event.SEEK_START else Event.SEEK_STOP)
            }
        }

    /**
     * Starts true. Only notifyVideoIsReadyToPlay clears it, and nothing here sets it back.
     */
    @Volatile
    var videoNotReady = true
        private set

    @Volatile
    var hasNextFrame = false

    /**
     * The time of the frame last rendered, on the composition's trimmed time line.
     */
    @Volatile
    var resultFramePresentationTimeInNano: Long = 0

    /**
     * The same value as resultFramePresentationTimeInNano, under another name.
     */
    val framePresentationTimeInNano: Long
        get() = resultFramePresentationTimeInNano

    fun notifyVideoIsReadyToPlay() {
        videoNotReady = false
    }

    @ImglyEvents
    object Event {
        const val VIDEO_START = "VideoState.VIDEO_START"
        const val VIDEO_STOP = "VideoState.VIDEO_STOP"
        const val SEEK_START = "VideoState.SEEK_START"
        const val SEEK_STOP = "VideoState.SEEK_STOP"
        const val REQUEST_NEXT_FRAME = "VideoState.REQUEST_NEXT_FRAME"
    }
}
