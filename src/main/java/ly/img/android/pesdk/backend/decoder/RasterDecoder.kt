package ly.img.android.pesdk.backend.decoder

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import kotlin.math.roundToInt

/**
 * Base of the decoders that give an image as a Bitmap.
 */
abstract class RasterDecoder {

    /**
     * Decodes the image, or the [slice] of it given in source pixels, down scaled by [sampleSize].
     */
    abstract fun decodeAsBitmap(slice: MultiRect?, sampleSize: Int): Bitmap?

    abstract fun decodeSize(): ImageSize

    /**
     * The size of the image, decoded once.
     */
    val size: ImageSize by lazy { decodeSize() }

    /**
     * System resources carry the system display density, which the drawable then uses.
     */
    protected val resources: Resources
        get() = Resources.getSystem()

    /**
     * Decodes the full image at sample size 1; the bitmap inside may be null.
     */
    open fun getDrawable(): Drawable? = BitmapDrawable(resources, decodeAsBitmap(null, 1))

    /**
     * Decodes with the largest sample size that still gives at least [width] x [height].
     *
     * @param exactSize scales the result to exactly [width] x [height].
     */
    fun getBitmap(width: Int, height: Int, exactSize: Boolean, slice: MultiRect?): Bitmap? {
        val sourceWidth = slice?.width()?.roundToInt() ?: size.width
        val sourceHeight = slice?.height()?.roundToInt() ?: size.height
        var sampleSize = 1
        // Example: a 4000x3000 source asked for 1000x700. Sample size 2 gives 2000x1500 and 4
        // gives 1000x750; 8 would give 500, below 1000, so 4 is used.
        while (sourceWidth / (sampleSize * 2) >= width && sourceHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2
        }
        val bitmap = decodeAsBitmap(slice, sampleSize) ?: return null
        // Without exactSize the result may be larger than asked, as 1000x750 above.
        return if (exactSize && (bitmap.width != width || bitmap.height != height)) {
            Bitmap.createScaledBitmap(bitmap, width, height, true)
        } else bitmap
    }

    /**
     * Crops [bitmap], decoded at [sampleSize], to the [slice] given in source pixels.
     */
    protected fun fallbackCrop(bitmap: Bitmap?, slice: MultiRect?, sampleSize: Int): Bitmap? {
        if (bitmap == null || slice == null) return bitmap
        // Slice edges are in source pixels, so they are divided by the sample size: left 100 at
        // sample size 4 becomes 25. The coercions keep the crop inside the bitmap and at least 1
        // pixel wide and tall.
        val left = (slice.left / sampleSize).roundToInt().coerceIn(0, bitmap.width - 1)
        val top = (slice.top / sampleSize).roundToInt().coerceIn(0, bitmap.height - 1)
        val right = (slice.right / sampleSize).roundToInt().coerceIn(left + 1, bitmap.width)
        val bottom = (slice.bottom / sampleSize).roundToInt().coerceIn(top + 1, bitmap.height)
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
    }
}
