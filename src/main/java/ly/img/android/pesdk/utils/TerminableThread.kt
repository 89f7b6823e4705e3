package ly.img.android.pesdk.utils

/**
 * The state a [TerminableThread]'s loop checks: it runs while [isAlive].
 */
class TerminableLoop {
    @Volatile
    var isAlive = true

    /**
     * The loop waits on this lock while [sleepEnacted]; terminating wakes it.
     */
    val pauseLock = Object()

    @Volatile
    var sleepEnacted = false
}

/**
 * A thread that runs [loop] until it is terminated.
 */
class TerminableThread(name: String, private val loop: (TerminableLoop) -> Unit) : Thread(name) {
    private val terminableLoop = TerminableLoop()

    override fun run() = loop(terminableLoop)

    fun terminateAsync() {
        terminableLoop.isAlive = false
        synchronized(terminableLoop.pauseLock) { terminableLoop.pauseLock.notifyAll() }
    }

    /**
     * Waits until the thread has ended.
     *
     * @param terminate ends the loop first; without it, the loop is left to end itself.
     */
    fun terminateSync(terminate: Boolean = true) {
        if (terminate) terminateAsync()
        join()
    }
}
