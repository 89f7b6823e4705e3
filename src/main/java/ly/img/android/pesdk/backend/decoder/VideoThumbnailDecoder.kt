package ly.img.android.pesdk.backend.decoder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.LruCache

import androidx.annotation.Keep

import kotlin.math.roundToInt

import ly.img.android.pesdk.backend.decoder.video.VideoThumbnailGenerator
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.ThreadUtils.ThreadSync

/**
 * Decodes a video frame as an image
 *
 * @param context for calculation purpose
 * @param source is the video source
 * @param time is the time of the frame
 */
@Keep
open class VideoThumbnailDecoder(
    context: Context,
    private val source: VideoSource,
    private val time: Long
) : RasterDecoder() {


    /**
     * @param slice the region to crop out of the frame
     * @param sampleSize the down scale factor, at least 1
     */
    override fun decodeAsBitmap(slice: MultiRect?, sampleSize: Int): Bitmap? {
        // Sample sizes below 1 become 1, so the divisions below never divide by zero.
        val fixedSampleSize = sampleSize.butMin(1)

        // Every negative time maps to one cache key, -1. The key holds a copy of the slice, as
        // slices are pooled and reused.
        val info = ThumbInfo(source, if (time < 0) -1 else time, slice?.let { RectF(it) }, fixedSampleSize)
        var output = lruCache[info]
        if (output == null) {
            // Dimensions shrink by the sample size, e.g. 1920x1080 at sample size 2 requests
            // 960x540.
            output = generate(size.width / fixedSampleSize, size.height / fixedSampleSize)

            output = fallbackCrop(output, slice, fixedSampleSize)
            if (output != null) {
                // Null results are not cached, so a failed frame is retried on the next call.
                lruCache.put(info, output)
            }
        }
        return output
    }

    private fun generate(width: Int, height: Int): Bitmap? {
        val wait = ThreadSync<Bitmap>()
        VideoThumbnailGenerator.acquire().use {
            // The generator is given time multiplied by 1000.
            it.requestThumbnail(source, time * 1000, width, height) {
                wait.jobDone(it.result)
            }
        }
        // Blocks the calling thread until the callback delivers its result.
        return wait.waitForJob()
    }

    override fun decodeSize(): ImageSize {
        return source.fetchFormatInfo()?.size ?: ImageSize.ZERO
    }

    private var uiDensity: Float = context.resources.displayMetrics.density

    override fun getDrawable(): Drawable = BitmapDrawable(
        resources, getBitmap(
            (64 * uiDensity).roundToInt(),
            (64 * uiDensity).roundToInt(), true, null
        )
    )

    /**
     * Cache key: equals and hashCode must compare the same fields, or lookups miss.
     */
    class ThumbInfo(val source: VideoSource, val time: Long, val slice: RectF?, val sampleSize: Int) {
        override fun equals(other: Any?): Boolean {
            return other is ThumbInfo
                && source == other.source
                && time == other.time
                && slice == other.slice
                && sampleSize == other.sampleSize
        }

        override fun hashCode(): Int{
            var result = source.hashCode()
            result = 31 * result + time.hashCode()
            result = 31 * result + slice.hashCode()
            result = 31 * result + sampleSize
            return result
        }
    }

    companion object {
        private val lruCacheReference = SingletonReference<LruCache<ThumbInfo, Bitmap>> {
            // Budget is 10 MiB at 4 bytes per pixel; a 960x540 thumbnail costs 2,073,600 bytes, so
            // about five fit.
            object : LruCache<ThumbInfo, Bitmap>(10 * 1024 * 1024) {
                override fun sizeOf(key: ThumbInfo?, value: Bitmap?) =
                    if (value == null) 0 else value.width * value.height * 4
            }
        }
        /**
         * One cache shared by all decoder instances.
         */
        val lruCache get() = lruCacheReference.value
    }
}
