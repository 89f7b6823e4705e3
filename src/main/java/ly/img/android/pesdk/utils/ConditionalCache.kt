package ly.img.android.pesdk.utils

/**
 * Keeps one value for as long as the condition of [useIf] holds.
 */
class ConditionalCache<T : Any> {
    private var cached: T? = null

    fun useIf(condition: (T) -> Boolean): ConditionalCache<T> {
        // A cached value that fails the condition is dropped, so the next orCreate makes a new
        // one.
        cached = cached?.takeIf(condition)
        return this
    }

    fun orCreate(factory: () -> T): T = cached ?: factory().also { cached = it }

    fun release() {
        cached = null
    }
}
