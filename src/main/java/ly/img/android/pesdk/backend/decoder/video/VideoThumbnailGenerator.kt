package ly.img.android.pesdk.backend.decoder.video

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import ly.img.android.pesdk.backend.decoder.VideoSource
import java.io.Closeable

/**
 * Takes frames of videos as thumbnails. A handle from [acquire] keeps the media it read open
 * until it is closed.
 */
class VideoThumbnailGenerator private constructor() : Closeable {
    private var retrieverSource: VideoSource? = null
    /**
     * Lazy, so a generator that is never asked for a frame creates no retriever.
     */
    private val retriever by lazy { MediaMetadataRetriever() }

    class Request(val source: VideoSource, val timeInMicroseconds: Long, val width: Int, val height: Int) {
        var result: Bitmap? = null
            internal set
    }

    /**
     * Calls back with the frame at [timeInMicroseconds] scaled to [width] x [height], or null.
     */
    fun requestThumbnail(source: VideoSource, timeInMicroseconds: Long, width: Int, height: Int, callback: (Request) -> Unit) {
        val request = Request(source, timeInMicroseconds, width, height)
        request.result = try {
            // The data source is set only when the video changes, so consecutive requests for one
            // video reuse the opened media.
            if (retrieverSource != source) {
                retriever.setDataSource(source.dataSource)
                retrieverSource = source
            }
            // OPTION_CLOSEST gives the frame nearest the time, not only a sync frame.
            retriever.getScaledFrameAtTime(timeInMicroseconds, MediaMetadataRetriever.OPTION_CLOSEST, width, height)
        } catch (e: Exception) {
            // A failure leaves the result null; the callback is still called.
            null
        }
        // The callback runs on the calling thread before this returns.
        callback(request)
    }

    override fun close() {
        if (retrieverSource != null) retriever.release()
    }

    companion object {
        @JvmStatic
        fun acquire() = VideoThumbnailGenerator()
    }
}
