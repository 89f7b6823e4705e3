package ly.img.android.pesdk.utils

fun Float.clamp(min: Float, max: Float): Float = if (this > max) max else if (this < min) min else this

fun Long.clamp(min: Long, max: Long): Long = if (this > max) max else if (this < min) min else this

/**
 * The floor modulus: the result has the sign of [other], so -1 floorMod 3 is 2.
 */
infix fun Int.floorMod(other: Int): Int = Math.floorMod(this, other)

/**
 * Rounds [value] to the nearest multiple of [step].
 */
fun roundToNextStep(value: Long, step: Long): Long = Math.floorDiv(value + step / 2, step) * step
