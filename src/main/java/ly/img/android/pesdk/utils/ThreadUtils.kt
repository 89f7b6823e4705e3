package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch

object ThreadUtils {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Runs at once when called on the main thread, else posts to the main looper.
     */
    @JvmStatic
    fun runOnMainThread(runnable: MainThreadRunnable) {
        // On the main thread the runnable finishes before this returns. Elsewhere it runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else mainHandler.post(runnable)
    }

    abstract class MainThreadRunnable : Runnable

    /**
     * Hands one result from one thread to another that waits for it.
     */
    class ThreadSync<T> {
        private val done = CountDownLatch(1)
        @Volatile
        private var result: T? = null

        fun jobDone(result: T?) {
            this.result = result
            done.countDown()
        }

        fun waitForJob(): T? {
            // Blocks until the first jobDone. The latch only counts once, so later calls replace
            // the result but wake no one.
            done.await()
            return result
        }
    }
}
