package ly.img.android.pesdk.backend.model;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Dispatch table of one class: the handlers of each event name, by the thread they run on, and
 * the call that runs when an object of that class is registered.
 */
public interface EventAccessorInterface {

    interface Call {
        /**
         * rawObject is the registered object; each call casts it to its own class.
         */
        void call(EventSetInterface caller, Object rawObject, boolean hasEventMessages);
    }

    @NonNull
    Map<String, Call> getSynchronyCalls();

    @NonNull
    Map<String, Call> getMainThreadCalls();

    @NonNull
    Map<String, Call> getWorkerThreadCalls();

    /**
     * Never null; a class with nothing to do on registration still returns a call.
     */
    @NonNull
    Call getInitCall();
}
