package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Matrix

/**
 * A Matrix that is taken from a pool with [obtain] and given back with [recycle]; it maps a
 * [MultiRect] as the RectF it is.
 */
class Transformation private constructor() : Matrix() {

    fun recycle() {
        // Reset to identity before pooling, so obtain never hands out a leftover mapping.
        reset()
        synchronized(pool) { pool.addLast(this) }
    }

    companion object {
        private val pool = ArrayDeque<Transformation>()

        /**
         * Pool access is synchronized; a new matrix is made when the pool is empty.
         */
        @JvmStatic
        fun obtain(): Transformation = synchronized(pool) { pool.removeLastOrNull() } ?: Transformation()
    }
}
