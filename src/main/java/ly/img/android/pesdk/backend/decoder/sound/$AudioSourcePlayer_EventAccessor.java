/*
 * Sends editor lifecycle events and mute events to an AudioSourcePlayer through a table of
 * synchronous handlers keyed by event name. The EditorShowState events PAUSE, RESUME and SHUTDOWN
 * map to onAppPause, onAppResume and onAppStop. TrimSettings.MUTE_STATE maps to onMuteChange. No
 * handler is registered in the main-thread or worker-thread tables.
 */
package ly.img.android.pesdk.backend.decoder.sound;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;

/** EventAccessorWrapper for {@link AudioSourcePlayer} */
public class $AudioSourcePlayer_EventAccessor implements EventAccessorInterface {

    private final static HashMap<String, Call> synchronyCalls  = new HashMap<>();
    private final static HashMap<String, Call> mainThreadCalls  = new HashMap<>();
    private final static HashMap<String, Call> workerThreadCalls  = new HashMap<>();

    /**
     * This init call invokes no method on the player, so attaching a player runs nothing. State
     * changes reach the player only when the events listed below fire.
     */
    private static Call initCall = new Call() {
        public void call(EventSetInterface caller, Object rawObject, boolean hasEventMessages) {
            AudioSourcePlayer object = (AudioSourcePlayer) rawObject;
        }
    };

    static {
        // Each put replaces any earlier entry for the same key, so an event name holds exactly one
        // handler per table. The lifecycle events and the mute event all run from the synchronous
        // table.
        synchronyCalls.put("EditorShowState.PAUSE", new Call() {
             public void call(EventSetInterface caller, Object rawObject, boolean hasEventMessages) {
                 AudioSourcePlayer object = (AudioSourcePlayer) rawObject;
                    object.onAppPause();
            }
        });
        synchronyCalls.put("EditorShowState.RESUME", new Call() {
             public void call(EventSetInterface caller, Object rawObject, boolean hasEventMessages) {
                 AudioSourcePlayer object = (AudioSourcePlayer) rawObject;
                    object.onAppResume();
            }
        });
        synchronyCalls.put("EditorShowState.SHUTDOWN", new Call() {
             public void call(EventSetInterface caller, Object rawObject, boolean hasEventMessages) {
                 AudioSourcePlayer object = (AudioSourcePlayer) rawObject;
                    object.onAppStop();
            }
        });
        synchronyCalls.put("TrimSettings.MUTE_STATE", new Call() {
             public void call(EventSetInterface caller, Object rawObject, boolean hasEventMessages) {
                 AudioSourcePlayer object = (AudioSourcePlayer) rawObject;
                    object.onMuteChange();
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
