/*
 * Reads the media that LoadSettings names whenever its SOURCE event fires, keeps the video source
 * and its size, and announces them with SOURCE_INFO; SOURCE_PRELOADED goes out only when a caller
 * reports that the source is preloaded.
 */
package ly.img.android.pesdk.backend.model.state

import androidx.annotation.WorkerThread
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/**
 * The media that [LoadSettings.source] names, as it was read.
 */
open class LoadState : StateObservable() {
    @Volatile
    var videoSource: VideoSource? = null
        private set

    @Volatile
    var sourceSize: ImageSize = ImageSize.ZERO
        private set

    /**
     * Reads the new source's media and announces it with [Event.SOURCE_INFO].
     */
    @WorkerThread
    @OnEvent(LoadSettings.Event.SOURCE)
    fun onSourceChanged() {
        // A null URI gives no video source, which the next line turns into a zero size.
        val source = getStateModel(LoadSettings::class.java).source?.let { VideoSource.create(it) }
        sourceSize = source?.fetchFormatInfo()?.size ?: ImageSize.ZERO
        videoSource = source
        // The event goes out only after both fields hold the new media, so listeners read them
        // current.
        dispatchEvent(Event.SOURCE_INFO)
    }

    fun notifySourcePreloaded() {
        dispatchEvent(Event.SOURCE_PRELOADED)
    }

    @ImglyEvents
    object Event {
        const val SOURCE_INFO = "LoadState.SOURCE_INFO"
        const val SOURCE_PRELOADED = "LoadState.SOURCE_PRELOADED"
    }
}
