package ly.img.android.pesdk.utils

import ly.img.android.pesdk.kotlin_extension.AtomicSleep

/**
 * The state a [TerminableThread]'s loop checks: it runs while [isAlive], and sleeps while [sleep]
 * is not awake.
 */
class TerminableLoop(private val sleep: AtomicSleep? = null) {
    @Volatile
    var isAlive = true

    /**
     * The loop waits on this lock while [sleepEnacted]; terminating wakes it.
     */
    val pauseLock = sleep?.lock ?: Object()

    /**
     * False without an AtomicSleep, so such a loop never sleeps.
     */
    val sleepEnacted: Boolean
        get() = sleep?.isAwake == false
}

/**
 * A thread that runs [loop] until it is terminated; the loop sleeps while [sleep] is not awake.
 */
class TerminableThread(name: String, sleep: AtomicSleep? = null, private val loop: (TerminableLoop) -> Unit) : Thread(name) {
    private val terminableLoop = TerminableLoop(sleep)

    override fun run() = loop(terminableLoop)

    fun terminateAsync() {
        terminableLoop.isAlive = false
        // Notifying under the pause lock wakes a loop waiting there, which then sees isAlive
        // false.
        synchronized(terminableLoop.pauseLock) { terminableLoop.pauseLock.notifyAll() }
    }

    /**
     * Waits until the thread has ended.
     *
     * @param terminate ends the loop first; without it, the loop is left to end itself.
     */
    fun terminateSync(terminate: Boolean = true) {
        if (terminate) terminateAsync()
        // Without terminate, this waits for as long as the loop keeps running.
        join()
    }
}
