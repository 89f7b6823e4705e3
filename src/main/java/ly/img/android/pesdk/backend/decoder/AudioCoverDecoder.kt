/*
 * Decodes the cover picture in an audio source's metadata so the audio can be shown as an image.
 * Both the bitmap and its size come from that cover; without one, decodeAsBitmap gives null and
 * decodeSize gives ImageSize.ZERO.
 */
package ly.img.android.pesdk.backend.decoder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import androidx.annotation.Keep

import kotlin.math.roundToInt

import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect

@Keep
open class AudioCoverDecoder(
    context: Context,
    private val source: AudioSource
) : RasterDecoder() {

    /**
     * @param slice will be ignored
     * @param sampleSize will be ignored
     */
    override fun decodeAsBitmap(slice: MultiRect?, sampleSize: Int): Bitmap? {
        return source.fetchMetadata().cover
    }


    override fun decodeSize(): ImageSize {
        return source.fetchMetadata().cover?.let { ImageSize(it.width, it.height) }
            ?: ImageSize.ZERO
    }

    private var uiDensity: Float = context.resources.displayMetrics.density

    /**
     * The side is DRAWABLE_SIZE_IN_DP times screen density; at density 2.0, the default 64 dp
     * gives a 128 by 128 request.
     */
    override fun getDrawable(): Drawable = BitmapDrawable(
        resources, getBitmap(
            (DRAWABLE_SIZE_IN_DP * uiDensity).roundToInt(),
            (DRAWABLE_SIZE_IN_DP * uiDensity).roundToInt(), true, null
        )
    )

    companion object {
        // Every instance shares this value and reads it on each getDrawable call, so a change
        // affects later drawables.
        @JvmField
        var DRAWABLE_SIZE_IN_DP = 64
    }

}
