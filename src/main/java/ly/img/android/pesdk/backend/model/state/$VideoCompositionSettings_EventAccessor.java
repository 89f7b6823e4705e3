/*
 * Connects VideoCompositionSettings to two load events and sets the thread each handler runs on.
 * LoadSettings.SOURCE calls onSourceChanged synchronously. LoadState.SOURCE_INFO sits in the
 * main-thread table and calls onSourceInfoAvailable. The init call runs both handlers again when
 * the caller lists them as init calls, and it keeps the same thread rules: the source handler runs
 * inline, and the info handler is passed to ThreadUtils.runOnMainThread.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

/** EventAccessorWrapper for {@link VideoCompositionSettings} */
public class $VideoCompositionSettings_EventAccessor implements EventAccessorInterface {

    private final static HashMap<String, Call> synchronyCalls  = new HashMap<>();
    private final static HashMap<String, Call> mainThreadCalls  = new HashMap<>();
    private final static HashMap<String, Call> workerThreadCalls  = new HashMap<>();

    private static Call initCall = new Call() {
        public void call(EventSetInterface caller, Object rawObject, boolean hasEventMessages) {
            VideoCompositionSettings object = (VideoCompositionSettings) rawObject;
            // This check comes before the source-info one, so at init onSourceChanged is called
            // first and inline. The info handler is then handed to the main thread instead of
            // being run directly.
            if(caller.hasInitCall("LoadSettings.SOURCE")) {
              object.onSourceChanged();
            }
            if(caller.hasInitCall("LoadState.SOURCE_INFO")) {
              // Running this through runOnMainThread matches the mainThreadCalls entry below.
              // onSourceInfoAvailable is therefore handed to the main thread whether it comes from
              // init or from a live SOURCE_INFO event.
              ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                public void run() {
                  object.onSourceInfoAvailable();
                }
             });
            }
        }
    };

    static {
        synchronyCalls.put("LoadSettings.SOURCE", new Call() {
             public void call(EventSetInterface caller, Object rawObject, boolean hasEventMessages) {
                 VideoCompositionSettings object = (VideoCompositionSettings) rawObject;
                    object.onSourceChanged();
            }
        });
        mainThreadCalls.put("LoadState.SOURCE_INFO", new Call() {
             public void call(EventSetInterface caller, Object rawObject, boolean hasEventMessages) {
                 VideoCompositionSettings object = (VideoCompositionSettings) rawObject;
                    object.onSourceInfoAvailable();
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
