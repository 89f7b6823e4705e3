package ly.img.android.pesdk.kotlin_extension

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A flag that says whether a thread should be awake, set from any thread.
 */
class AtomicSleep(awake: Boolean) {
    private val awake = AtomicBoolean(awake)

    fun set(awake: Boolean) = this.awake.set(awake)
}
