/*
 * Fills a short array with zeros, for example to silence an audio buffer.
 */
package ly.img.android.pesdk.utils

object FastArrayOp {
    @JvmStatic
    fun clear(array: ShortArray) = array.fill(0)
}
