package ly.img.android.pesdk.backend.model.chunk

import android.graphics.RectF

/**
 * A RectF that is taken from a pool with [obtain] and given back with [recycle].
 */
class MultiRect private constructor() : RectF() {

    fun recycle() {
        // Emptied before pooling so obtain always hands out a zero rect. A recycled rect must not
        // be used again.
        setEmpty()
        synchronized(pool) { pool.addLast(this) }
    }

    companion object {
        private val pool = ArrayDeque<MultiRect>()

        /**
         * Pool access is synchronized; a new rect is made when the pool is empty.
         */
        @JvmStatic
        fun obtain(): MultiRect = synchronized(pool) { pool.removeLastOrNull() } ?: MultiRect()

        @JvmStatic
        fun obtain(rect: RectF): MultiRect = obtain().apply { set(rect) }

        /**
         * Sets [out] to a rect of [width]:[height]'s aspect centred in the area: inside it, or
         * covering it when [withCrop] is true.
         */
        @JvmStatic
        fun generateCenteredRect(out: MultiRect, width: Int, height: Int, areaWidth: Double, areaHeight: Double, withCrop: Boolean): MultiRect {
            // Example: 1920x1080 in a 640x480 area. To fit, the scale is 1/3 and the rect is
            // 640x360 with top 60. With crop, the scale is 4/9 and the rect is about 853x480 with
            // left about -107. A zero width or height divides by zero.
            val widthScale = areaWidth / width
            val heightScale = areaHeight / height
            val scale = if (withCrop) maxOf(widthScale, heightScale) else minOf(widthScale, heightScale)
            val rectWidth = width * scale
            val rectHeight = height * scale
            out.set(
                ((areaWidth - rectWidth) / 2).toFloat(), ((areaHeight - rectHeight) / 2).toFloat(),
                ((areaWidth + rectWidth) / 2).toFloat(), ((areaHeight + rectHeight) / 2).toFloat()
            )
            return out
        }
    }
}
