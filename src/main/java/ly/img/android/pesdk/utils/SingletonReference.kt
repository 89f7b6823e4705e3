package ly.img.android.pesdk.utils

/**
 * Holds one value, made by [factory] on first use and made anew when [destroyCheck] says so;
 * a value that is let go is handed to [onDispose] first.
 */
class SingletonReference<T>(
    private val destroyCheck: (T) -> Boolean = { false },
    private val onDispose: (T) -> Unit = {},
    private val factory: () -> T
) {
    private var instance: T? = null
    private var exists = false

    val value: T
        @Synchronized get() {
            // A value that destroyCheck rejects is disposed before a new one is made in the same
            // call.
            @Suppress("UNCHECKED_CAST")
            if (exists && destroyCheck(instance as T)) forceDestroy()
            if (!exists) {
                instance = factory()
                exists = true
            }
            @Suppress("UNCHECKED_CAST")
            return instance as T
        }

    fun create() {
        value
    }

    @Synchronized
    fun exists() = exists

    /**
     * Runs [block] with the value, only if it exists.
     */
    fun useIfExists(block: (T) -> Unit) {
        // The block runs outside the lock, so it may call back into this reference.
        val current = synchronized(this) { if (exists) instance else return }
        @Suppress("UNCHECKED_CAST")
        block(current as T)
    }

    /**
     * Lets the value go, handing it to [disposer] instead of onDispose.
     */
    fun destroy(disposer: (T) -> Unit) {
        // The disposer runs outside the lock, after the reference already reads as gone.
        val current = synchronized(this) {
            if (!exists) return
            exists = false
            instance.also { instance = null }
        }
        @Suppress("UNCHECKED_CAST")
        disposer(current as T)
    }

    fun forceDestroy() = destroy(onDispose)
}
