package ly.img.android.pesdk.kotlin_extension

/** This value, but at least [minimum]. */
fun Int.butMin(minimum: Int): Int = if (this < minimum) minimum else this

/** This value, but at most [maximum]. */
fun Int.butMax(maximum: Int): Int = if (this > maximum) maximum else this

/**
 * The Long and Float forms behave the same way.
 */
fun Long.butMin(minimum: Long): Long = if (this < minimum) minimum else this

fun Long.butMax(maximum: Long): Long = if (this > maximum) maximum else this

/**
 * A NaN fails the check and comes back unchanged.
 */
fun Float.butMin(minimum: Float): Float = if (this < minimum) minimum else this

fun Float.butMax(maximum: Float): Float = if (this > maximum) maximum else this

/** [value], but at least [minimum]. */
@JvmName("butMinOf")
fun butMin(value: Long, minimum: Long): Long = value.butMin(minimum)
