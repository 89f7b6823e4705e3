/*
 * Plays PCM samples from an optional audio source through an AudioTrack on a decoder thread. The
 * thread runs only while the source is unmuted, the app is in the foreground and playback is on.
 * Each setter for those conditions recomputes doDecodeAndPlay, and that flag is handed to the
 * thread together with the loop. play() creates the thread on first use, and stop() destroys it
 * and releases the source. The loop either follows the video preview time, resyncing when it
 * drifts, or follows seekTime, with state-handler events switching the foreground and mute flags.
 */
package ly.img.android.pesdk.backend.decoder.sound

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Process
import android.util.Log
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.kotlin_extension.AtomicSleep
import ly.img.android.pesdk.utils.FastArrayOp
import ly.img.android.pesdk.utils.IPCMAudioData
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.TerminableLoop
import ly.img.android.pesdk.utils.TerminableThread

internal class AudioSourcePlayer(override var stateHandler: StateHandler,
                                 audioSource: IPCMAudioData? = null,
                                 private val usePreviewTime: Boolean = false,
                                 private val listenToGlobalMuteState: Boolean = false)
    : StateHandlerBindable {

    /**
     * A value of -1 means no seek is pending; any other value is a time in nanoseconds. It is
     * volatile because callers write it and the decoder thread reads and clears it.
     */
    @Volatile
    private var seekTime: Long = -1

    var audioSource: IPCMAudioData? = audioSource
        set(value) {
            field = value
            // A new source restarts at time zero on the next loop pass when preview time is not
            // used.
            seekTime = 0
            updateShouldDecodeAndPlay()
        }

    private val trimSettings by lazy { stateHandler.getStateModel(TrimSettings::class.java) }
    private val videoPlayState by lazy { stateHandler.getStateModel(VideoState::class.java) }

    /**
     * Because && short-circuits, the lazy TrimSettings is only read here when
     * listenToGlobalMuteState is set.
     */
    private var isMuted: Boolean = listenToGlobalMuteState && trimSettings.isMuted
        set(value) {
            field = value
            updateShouldDecodeAndPlay()
        }

    private var appIsInForeground = true
        set(value) {
            field = value
            updateShouldDecodeAndPlay()
        }

    var isStopped: Boolean = false

    var isPlaying: Boolean = false
        private set(value) {
            field = value
            updateShouldDecodeAndPlay()
        }

    private val startLock: ReentrantLock = ReentrantLock(true)
    /**
     * This starts false, since isPlaying is still false at construction.
     */
    private var doDecodeAndPlay = AtomicSleep(!isMuted && appIsInForeground && isPlaying)
    private fun updateShouldDecodeAndPlay() {
        doDecodeAndPlay.set(!isMuted && appIsInForeground && isPlaying && audioSource != null)
    }


    /**
     * currentIndex is the sample index the next block starts from, in frames.
     */
    private var currentIndex: Long = 0
    private var recentlyPlayedIndex: Long = -1
    /**
     * lastPlayedIndex is the start index of the block last read from the source, so playAudioAt
     * never reads the same block twice in a row.
     */
    private var lastPlayedIndex: Long = -1
    private val lastPreviewTime: Long = -1

    private val audioDecoderRunnable: TerminableLoop.() -> Unit = {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        val audioTrack = AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM)

        while (isAlive) {
            // If any condition fails, the pass writes nothing and falls through to the wait below.
            if (appIsInForeground && !isMuted && isPlaying && !videoPlayState.videoNotReady) {
                // we are in app and not paused
                // the video is actual playing
                var nextPlayIndex = currentIndex
                val playTime = PCMAudioData.sampleIndexToNanoTime(nextPlayIndex, SAMPLE_RATE)

                if (usePreviewTime) {
                    val currentPreviewTime = videoPlayState.previewPlayTimeInNano
                    if (currentPreviewTime == lastPreviewTime) {
                        nextPlayIndex = lastPlayedIndex
                    } else {
                        // The index is only corrected when the audio position is more than
                        // bufferTime away from the preview time. For example, with a 50 ms window
                        // and a preview at 2.00 s, audio at 2.03 s keeps playing but audio at 2.10
                        // s jumps.
                        if (playTime < currentPreviewTime - bufferTime || playTime > currentPreviewTime + bufferTime) {
                            // outside the buffer window, resync to the preview time
                            nextPlayIndex = PCMAudioData.nanoTimeToSampleIndex(videoPlayState.previewPlayTimeInNano, SAMPLE_RATE)
                            Log.i("audio-play", "Correct time shifted index $nextPlayIndex $currentIndex")
                        }
                    }
                } else if (seekTime >= 0) {
                    // is backing player and seek time has changed
                    nextPlayIndex = PCMAudioData.nanoTimeToSampleIndex(seekTime, SAMPLE_RATE)
                    // The seek is cleared here so that it is applied only once.
                    seekTime = -1
                }

                // The track is restarted on any pass where it is not playing, for example after an
                // idle period.
                if (audioTrack.playState != AudioTrack.PLAYSTATE_PLAYING) {
                    audioTrack.play()
                }
                if (recentlyPlayedIndex != nextPlayIndex) {
                    // playAudioAt returns the index after the block it wrote, so successive passes
                    // stay contiguous.
                    currentIndex = playAudioAt(audioTrack, nextPlayIndex)
                }
            }
            synchronized(pauseLock) {
                if (isAlive && sleepEnacted) {
                    try {
                        // While sleeping, the loop rechecks at least once a second, and an
                        // interrupt simply ends the wait early.
                        pauseLock.wait(1000)
                    } catch (interruptedException: InterruptedException) {
                    }

                }
            }
        }
        audioTrack.flush()
        audioTrack.release()
    }

    /**
     * The thread is built and started on first access to value in play(). On disposal, which
     * stop() triggers through forceDestroy, the flag is set true and the thread is terminated
     * synchronously.
     */
    private var decoderThread = SingletonReference(factory = {
        TerminableThread("AudioSourceMixPlayer decoder", doDecodeAndPlay, audioDecoderRunnable).apply { start() }
    }, onDispose = {
        doDecodeAndPlay.set(true)
        it.terminateSync()
    })

    /**
     * bufferSize counts bytes, so dividing by 2 gives 16-bit samples. With interleaved stereo,
     * 3528 bytes give 1764 shorts, which is 882 frames.
     */
    private val sourceSampleBuffer = ShortArray(bufferSize / 2)
    private fun playAudioAt(audioTrack: AudioTrack, startIndex: Long = Long.MAX_VALUE): Long {
        try {
            // By default the position advances one block even when nothing is read, so 1000
            // becomes 1882 with 882 frames.
            var nextIndex = startIndex + sourceSampleBuffer.size / 2
            // The buffer is cleared so that a skipped read writes silence.
            FastArrayOp.clear(sourceSampleBuffer)
            val audioSource = this.audioSource
            if (audioSource != null && lastPlayedIndex != startIndex) {
                nextIndex = audioSource.readData(sourceSampleBuffer, startIndex, SAMPLE_RATE, CHANNEL_COUNT)
                lastPlayedIndex = startIndex
            }

            audioTrack.write(sourceSampleBuffer, 0, sourceSampleBuffer.size)
            return nextIndex
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // After an exception the position stays at startIndex.
        return startIndex
    }

    fun play() {
        isStopped = false
        isPlaying = true
        // startLock serializes concurrent play() calls around the first access to the thread.
        startLock.withLock {
            decoderThread.value
        }
    }

    fun pause() {
        isStopped = false
        isPlaying = false
    }

    fun stop() {
        seekTime = 0
        isPlaying = false
        isStopped = true
        decoderThread.forceDestroy()
        // The source is released here, so a later play() finds it released.
        audioSource?.release()
    }

    fun release() {
        // Event listening is removed first, and then playback is stopped.
        finalize()
        stop()
    }

    init {
        stateHandler.registerSettingsEventListener(this)
    }

    @OnEvent(value = ["EditorShowState.PAUSE"], doInitCall = false)
    fun onAppPause() {
        appIsInForeground = false
    }

    @OnEvent(value = ["EditorShowState.RESUME"], doInitCall = false)
    fun onAppResume() {
        appIsInForeground = true
    }

    @OnEvent(value = ["EditorShowState.SHUTDOWN"], doInitCall = false)
    fun onAppStop() {
        stop()
    }

    @OnEvent(value = ["TrimSettings.MUTE_STATE"], doInitCall = false)
    fun onMuteChange() {
        // Mute events are ignored unless this player follows the global mute state.
        if (listenToGlobalMuteState) {
            isMuted = trimSettings.isMuted
        }
    }

    protected fun finalize() {
        stateHandler.unregisterSettingsEventListener(this)
    }

    companion object {
        const val SAMPLE_RATE = 44100
        const val CHANNEL_COUNT = 2
        /**
         * This is the platform minimum buffer size in bytes for 44.1 kHz, 16-bit stereo output.
         */
        private val bufferSize = AudioTrack.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
        /**
         * This converts the buffer length to nanoseconds using both channels; it is the half-width
         * of the preview resync window.
         */
        private val bufferTime = PCMAudioData.sampleIndexToNanoTime(bufferSize.toLong(), SAMPLE_RATE, CHANNEL_COUNT)
    }
}
