package ly.img.android.pesdk.backend.model;

/**
 * The side of the state handler that the event accessors call back into.
 */
public interface EventSetInterface {

    interface TimeOutCallback {
        /**
         * Gets the caller and the object that the timeout was set for.
         */
        void callback(EventSetInterface caller, Object rawObject);
    }

    /**
     * @return whether the event was dispatched before.
     */
    boolean hasInitCall(String event);

    /**
     * Runs the callback once after the delay; a repeat for the same object and callback before it
     * ran replaces it.
     */
    void setTimeOut(int delayInMilliseconds, Object rawObject, TimeOutCallback callback);
}
