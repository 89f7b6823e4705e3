package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;

/** EventAccessorWrapper for {@link LoadState} */
public class $LoadState_EventAccessor implements EventAccessorInterface {

    /**
     * Shared by every LoadState registration; they are filled once in the static block and not
     * changed afterwards.
     */
    private final static HashMap<String, Call> synchronyCalls  = new HashMap<>();
    private final static HashMap<String, Call> mainThreadCalls  = new HashMap<>();
    private final static HashMap<String, Call> workerThreadCalls  = new HashMap<>();

    /**
     * A source set before registration is read at once, so the state is filled when its first
     * user gets it.
     */
    private static Call initCall = new Call() {
        public void call(EventSetInterface caller, Object rawObject, boolean hasEventMessages) {
            LoadState object = (LoadState) rawObject;
            // hasInitCall is true only when SOURCE was dispatched before registration; otherwise
            // there is nothing to read yet.
            if(caller.hasInitCall("LoadSettings.SOURCE")) {
              object.onSourceChanged();
            }
        }
    };

    static {
        // Reading the media takes time, so a new source is read on the worker thread.
        workerThreadCalls.put("LoadSettings.SOURCE", new Call() {
             public void call(EventSetInterface caller, Object rawObject, boolean hasEventMessages) {
                 LoadState object = (LoadState) rawObject;
                    // Same handler as the init call, so a source set before or after registration
                    // is handled alike.
                    object.onSourceChanged();
            }
        });
    }

    @NonNull
    @Override
    public Map<String, Call> getSynchronyCalls() {
        // Hands out the shared map itself, so callers must not modify it.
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
