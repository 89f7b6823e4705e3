/*
 * Sends editor, save, load and video-state events to a RoxVideoCompositionOperation, using a
 * synchronous table and a worker-thread table. Playback events, seek events and export start or
 * finish events all lead to onAudioStateShouldChange. Export start also calls onVideoExportStarts,
 * and a next-frame request calls onVideoExportRequestNextFrame. A finished export also schedules
 * onVideoExportDone through the caller's setTimeOut with the value 1000, instead of calling it
 * directly. Resume and video-list changes run from the worker-thread table. The init call runs
 * sourceChanged again when LoadSettings.SOURCE is among the caller's init calls.
 */
package ly.img.android.pesdk.backend.operator.rox;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;

/** EventAccessorWrapper for {@link RoxVideoCompositionOperation} */
public class $RoxVideoCompositionOperation_EventAccessor implements EventAccessorInterface {

    private final static HashMap<String, Call> synchronyCalls  = new HashMap<>();
    private final static HashMap<String, Call> mainThreadCalls  = new HashMap<>();
    private final static HashMap<String, Call> workerThreadCalls  = new HashMap<>();

    /**
     * This callback casts rawObject to the operation and calls onVideoExportDone. The EXPORT_DONE
     * worker handler below passes this one shared instance, together with the operation, to
     * setTimeOut.
     */
    private final static EventSetInterface.TimeOutCallback onVideoExportDone = new EventSetInterface.TimeOutCallback() {
                        public void callback(EventSetInterface caller, Object rawObject) {
                 RoxVideoCompositionOperation object = (RoxVideoCompositionOperation) rawObject;
                    object.onVideoExportDone();
                    }
    };

    private static Call initCall = new Call() {
        public void call(EventSetInterface caller, Object rawObject, boolean hasEventMessages) {
            RoxVideoCompositionOperation object = (RoxVideoCompositionOperation) rawObject;
            if(caller.hasInitCall("LoadSettings.SOURCE")) {
              object.sourceChanged();
            }
        }
    };

    static {
        // EXPORT_DONE has an entry in two tables. This synchronous entry updates the audio state,
        // and the worker-thread entry further down schedules the delayed done callback.
        synchronyCalls.put("EditorSaveState.EXPORT_DONE", new Call() {
             public void call(EventSetInterface caller, Object rawObject, boolean hasEventMessages) {
                 RoxVideoCompositionOperation object = (RoxVideoCompositionOperation) rawObject;
                    object.onAudioStateShouldChange();
            }
        });
        // In this one synchronous call, the audio state is updated first and onVideoExportStarts
        // runs afterwards.
        synchronyCalls.put("EditorSaveState.EXPORT_START", new Call() {
             public void call(EventSetInterface caller, Object rawObject, boolean hasEventMessages) {
                 RoxVideoCompositionOperation object = (RoxVideoCompositionOperation) rawObject;
                    object.onAudioStateShouldChange();
                    object.onVideoExportStarts();
            }
        });
        synchronyCalls.put("LoadSettings.SOURCE", new Call() {
             public void call(EventSetInterface caller, Object rawObject, boolean hasEventMessages) {
                 RoxVideoCompositionOperation object = (RoxVideoCompositionOperation) rawObject;
                    object.sourceChanged();
            }
        });
        // The next-frame request runs from the synchronous table, unlike the resume and
        // list-change handlers below, which are in the worker-thread table.
        synchronyCalls.put("VideoState.REQUEST_NEXT_FRAME", new Call() {
             public void call(EventSetInterface caller, Object rawObject, boolean hasEventMessages) {
                 RoxVideoCompositionOperation object = (RoxVideoCompositionOperation) rawObject;
                    object.onVideoExportRequestNextFrame();
            }
        });
        // Seek start, seek stop, video start and video stop all share one handler. Any of these
        // four events re-evaluates the audio state in the same way.
        synchronyCalls.put("VideoState.SEEK_START", new Call() {
             public void call(EventSetInterface caller, Object rawObject, boolean hasEventMessages) {
                 RoxVideoCompositionOperation object = (RoxVideoCompositionOperation) rawObject;
                    object.onAudioStateShouldChange();
            }
        });
        synchronyCalls.put("VideoState.SEEK_STOP", new Call() {
             public void call(EventSetInterface caller, Object rawObject, boolean hasEventMessages) {
                 RoxVideoCompositionOperation object = (RoxVideoCompositionOperation) rawObject;
                    object.onAudioStateShouldChange();
            }
        });
        synchronyCalls.put("VideoState.VIDEO_START", new Call() {
             public void call(EventSetInterface caller, Object rawObject, boolean hasEventMessages) {
                 RoxVideoCompositionOperation object = (RoxVideoCompositionOperation) rawObject;
                    object.onAudioStateShouldChange();
            }
        });
        synchronyCalls.put("VideoState.VIDEO_STOP", new Call() {
             public void call(EventSetInterface caller, Object rawObject, boolean hasEventMessages) {
                 RoxVideoCompositionOperation object = (RoxVideoCompositionOperation) rawObject;
                    object.onAudioStateShouldChange();
            }
        });
        // setTimeOut receives 1000, the operation and the shared onVideoExportDone callback. The
        // done notification is therefore deferred through the caller instead of being invoked
        // here.
        workerThreadCalls.put("EditorSaveState.EXPORT_DONE", new Call() {
             public void call(EventSetInterface caller, Object rawObject, boolean hasEventMessages) {
                 RoxVideoCompositionOperation object = (RoxVideoCompositionOperation) rawObject;
                    caller.setTimeOut(1000, object, onVideoExportDone);
            }
        });
        workerThreadCalls.put("EditorShowState.RESUME", new Call() {
             public void call(EventSetInterface caller, Object rawObject, boolean hasEventMessages) {
                 RoxVideoCompositionOperation object = (RoxVideoCompositionOperation) rawObject;
                    object.onResumeEditor();
            }
        });
        // A change to the video list calls onVideoReorder through the worker-thread table, not
        // inline on the dispatching thread.
        workerThreadCalls.put("VideoCompositionSettings.VIDEO_LIST_CHANGED", new Call() {
             public void call(EventSetInterface caller, Object rawObject, boolean hasEventMessages) {
                 RoxVideoCompositionOperation object = (RoxVideoCompositionOperation) rawObject;
                    object.onVideoReorder();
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
