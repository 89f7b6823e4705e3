package ly.img.android.pesdk.backend.decoder.sound

import android.util.Log
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.encoder.MultiAudio
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.ConditionalCache
import ly.img.android.pesdk.utils.IPCMAudioData
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.SingletonReference

/**
 * Mixes the audio of all video composition parts and the audio overlay into one PCM stream.
 */
open class AudioCompositionPCMData(
    override var stateHandler: StateHandler,
    autoPreBuffer: Boolean = false
) : IPCMAudioData,
    StateHandlerBindable {

    val videoCompositionSettings: VideoCompositionSettings by lazy {
        stateHandler.getStateModel(VideoCompositionSettings::class.java)
    }

    val audioOverlaySettings: AudioOverlaySettings by lazy {
        stateHandler.getStateModel(AudioOverlaySettings::class.java)
    }

    val trimSettings: TrimSettings by lazy {
        stateHandler.getStateModel(TrimSettings::class.java)
    }

    private val pcmCaches = HashMap<Any, PCMAudioData>()

    /**
     * A fair lock guards the part cache, because getPcm and clearUnusedPcmCache can run on
     * different threads.
     */
    private val cachesLock = ReentrantLock(true)

    /**
     * The overlay decoder is rebuilt whenever its source no longer matches the current overlay
     * asset, and the old one is released first.
     */
    private val audioOverlayPcm = SingletonReference<PCMAudioData?>(
        { it?.source != audioOverlay?.audioSource },
        { it?.release() },
        { audioOverlay?.audioSource?.let { PCMAudioData(it, autoPreBuffer) } }
    )

    private var mixBufferCache = ConditionalCache<ShortArray>()

    init {
        stateHandler.registerSettingsEventListener(this)
    }

    /**
     * The audio overlay
     */
    val audioOverlay: AudioTrackAsset?
        get() = audioOverlaySettings.audioOverlay

    private fun indexShiftOf(compositionPart: CompositionPart, sampleRate: Int): Long {
        return PCMAudioData.nanoTimeToSampleIndex(compositionPart.globalStartInNano, sampleRate)
    }

    private fun firstIndex(compositionPart: CompositionPart, sampleRate: Int): Long {
        return PCMAudioData.nanoTimeToSampleIndex(compositionPart.trimStartInNano, sampleRate)
    }

    private fun lastIndex(compositionPart: CompositionPart, sampleRate: Int): Long {
        return PCMAudioData.nanoTimeToSampleIndex(compositionPart.trimEndInNano, sampleRate)
    }

    /**
     * returns a cached PCMAudioData for the given CompositionPart
     */
    private fun getPcm(compositionPart: CompositionPart) = cachesLock.withLock {
        // Parts act as map keys, so a part that compares equal to a cached one reuses its decoder
        // instead of decoding again.
        pcmCaches.getOrPut(compositionPart) {
            Log.i("audio", "create PCM fetch this ${compositionPart.audioSource.fetchMetadata().title}")
            PCMAudioData(compositionPart.audioSource)
        }
    }

    /**
     * Clears the cache of decoded audio data when a video part is removed.
     */
    @OnEvent("VideoCompositionSettings.VIDEO_REMOVED")
    protected fun clearUnusedPcmCache() {
        cachesLock.withLock {
            // Every cached decoder is released and dropped, not only the removed part's; remaining
            // parts are decoded again on next access.
            pcmCaches.values.forEach { it.release() }
            pcmCaches.clear()
        }
    }

    /**
     * The result is the largest fill rate reported by any part or overlay still in range, starting
     * from 1.
     */
    open fun getBufferFillRate(startIndex: Long, minIndex: Long, destinationSampleRate: Int): Float {
        var fillRate = 1f
        videoCompositionSettings.readVideoList { videos ->
            val compositionIndex = PCMAudioData.nanoTimeToSampleIndex(minIndex, destinationSampleRate)

            videos.forEach { part: CompositionPart ->
                val partIndex = compositionIndex - indexShiftOf(part, destinationSampleRate)
                val firstInternalIndex = firstIndex(part, destinationSampleRate)
                val lastInternalIndex = lastIndex(part, destinationSampleRate)
                // if it gone bigger the end of the audio source this data is freezing to 0
                if (partIndex < lastInternalIndex) {
                    val pcm = getPcm(part)
                    fillRate = fillRate.butMax(
                        pcm.getBufferFillRate(
                            startIndex,
                            partIndex.butMin(firstInternalIndex),
                            destinationSampleRate
                        )
                    )
                }
            }

            val firstInternalIndex = PCMAudioData.nanoTimeToSampleIndex(
                audioOverlaySettings.startInNanoseconds, destinationSampleRate
            )

            // The overlay index is clamped to at least 0, so positions before the overlay starts
            // ask about its beginning.
            audioOverlayPcm.value?.getBufferFillRate(
                startIndex,
                (compositionIndex - firstInternalIndex).butMin(0L),
                destinationSampleRate
            )?.let {
                fillRate = fillRate.butMax(it)
            }
        }
        return fillRate
    }

    /**
     * Reads audio into [buffer] at [destinationSampleRate] with [destinationOutputChannelCount] channels.
     *
     * @return the sample index for the next call to this method.
     */
    override fun readData(
        buffer: ShortArray,
        startIndex: Long,
        destinationSampleRate: Int,
        destinationOutputChannelCount: Int
    ): Long {

        // Levels are read once before mixing so every part in this call uses the same value.
        val overlayLevel = audioOverlaySettings.audioLevel
        val trimStartInNano = trimSettings.startTimeInNanoseconds

        videoCompositionSettings.readVideoList { videos ->
            // mix the original audio of the video parts
            if (overlayLevel < 1f) {
                // The mix buffer is reused between calls only while its size matches the output
                // buffer; otherwise a new one is created, because mixing walks both arrays in
                // step.
                val mixBuffer = mixBufferCache.useIf { it.size == buffer.size }.orCreate { ShortArray(buffer.size) }

                videos.forEach { part: CompositionPart ->
                    // Samples - INDEX VALUES FOR END AND START TRIM
                    val firstInternalIndex = firstIndex(part, destinationSampleRate)
                    val lastInternalIndex = lastIndex(part, destinationSampleRate)

                    // Translate global startIndex to internal source index of the current part.
                    val partIndex = startIndex - indexShiftOf(part, destinationSampleRate) + firstInternalIndex

                    // if it gone bigger the end of the audio source this data is freezing to 0
                    if (partIndex in firstInternalIndex..lastInternalIndex) {
                        // Read the same amount of data and mix it to the buffer.
                        getPcm(part).readData(mixBuffer, partIndex, destinationSampleRate, destinationOutputChannelCount)
                        // Parts whose index falls outside the trimmed range are skipped entirely,
                        // leaving their span silent in the mix instead of reading past the source.
                        MultiAudio.mixSample(buffer, mixBuffer)
                    }
                }

                // mix in the audio overlay
                if (overlayLevel >= -1f) {
                    // The overlay offset subtracts the trim start, so the overlay stays aligned
                    // with the trimmed timeline rather than the untrimmed one.
                    audioOverlayPcm.value?.let { pcm ->
                        val firstInternalIndex = PCMAudioData.nanoTimeToSampleIndex(
                            (audioOverlaySettings.startInNanoseconds - trimStartInNano),
                            destinationSampleRate
                        )

                        // Read the same amount of data and mix it to the buffer.
                        pcm.readData(
                            mixBuffer,
                            startIndex + firstInternalIndex,
                            destinationSampleRate,
                            destinationOutputChannelCount
                        )
                        // The overlay is mixed with overlayLevel as its weight, while video parts
                        // above are mixed without one.
                        MultiAudio.mixSample(buffer, mixBuffer, overlayLevel)
                    }
                }
            } else {
                // only the audio overlay is audible, so it is read directly into the buffer
                audioOverlayPcm.value?.let { pcm ->
                    val firstInternalIndex = PCMAudioData.nanoTimeToSampleIndex(
                        (audioOverlaySettings.startInNanoseconds - trimStartInNano),
                        destinationSampleRate
                    )

                    // return a source->buffer copy
                    pcm.readData(
                        buffer,
                        startIndex + firstInternalIndex,
                        destinationSampleRate,
                        destinationOutputChannelCount
                    )
                }
            }
        }
        // The returned index advances by frames, not shorts: an interleaved stereo buffer of 2048
        // shorts moves the index forward by 1024 samples.
        return startIndex + (buffer.size / destinationOutputChannelCount)
    }

    /**
     * Releases all cached audio data.
     */
    override fun release() {
        stateHandler.unregisterSettingsEventListener(this)
        mixBufferCache.release()
        audioOverlayPcm.forceDestroy()
        // Releasing here happens without cachesLock, so it must not overlap cache access from
        // other threads.
        pcmCaches.forEach { entry: Map.Entry<Any, PCMAudioData> ->
            entry.value.release()
        }
        pcmCaches.clear()
    }
}
