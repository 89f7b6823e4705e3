package ly.img.android.pesdk.kotlin_extension

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A flag that says whether a thread should be awake, set from any thread. A loop that sleeps on it
 * waits on [lock] while it is not awake; setting it awake wakes that loop at once.
 */
class AtomicSleep(awake: Boolean) {
    private val awake = AtomicBoolean(awake)

    val lock = Object()

    val isAwake: Boolean
        get() = awake.get()

    fun set(awake: Boolean) {
        this.awake.set(awake)
        // Only waking notifies. Going to sleep just sets the flag, which the loop sees on its next
        // check.
        if (awake) synchronized(lock) { lock.notifyAll() }
    }
}
