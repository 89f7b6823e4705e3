/*
 * Maps event names to handler callbacks for an AudioCompositionPCMData instance, so that an event
 * set can send each named event to the right method on the right thread. Only the synchronous
 * table has an entry: a VideoCompositionSettings.VIDEO_REMOVED event calls clearUnusedPcmCache.
 * The init call runs that same handler when the caller reports the event among its init calls. A
 * newly attached object therefore prunes its cache as if it had received the event. The
 * main-thread and worker-thread tables stay empty.
 */
package ly.img.android.pesdk.backend.decoder.sound;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;

/** EventAccessorWrapper for {@link AudioCompositionPCMData} */
public class $AudioCompositionPCMData_EventAccessor implements EventAccessorInterface {

    /**
     * These maps are keyed by event name. They are static, so every instance of this accessor
     * returns the same three maps.
     */
    private final static HashMap<String, Call> synchronyCalls  = new HashMap<>();
    private final static HashMap<String, Call> mainThreadCalls  = new HashMap<>();
    private final static HashMap<String, Call> workerThreadCalls  = new HashMap<>();

    private static Call initCall = new Call() {
        public void call(EventSetInterface caller, Object rawObject, boolean hasEventMessages) {
            AudioCompositionPCMData object = (AudioCompositionPCMData) rawObject;
            if(caller.hasInitCall("VideoCompositionSettings.VIDEO_REMOVED")) {
              object.clearUnusedPcmCache();
            }
        }
    };

    static {
        synchronyCalls.put("VideoCompositionSettings.VIDEO_REMOVED", new Call() {
             public void call(EventSetInterface caller, Object rawObject, boolean hasEventMessages) {
                 AudioCompositionPCMData object = (AudioCompositionPCMData) rawObject;
                    object.clearUnusedPcmCache();
            }
        });
    }

    @NonNull
    @Override
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    @NonNull
    @Override
    public Map<String, Call> getMainThreadCalls() {
        return mainThreadCalls;
    }

    @NonNull
    @Override
    public Map<String, Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }

    @NonNull
    @Override
    public Call getInitCall() { return initCall;}
}
