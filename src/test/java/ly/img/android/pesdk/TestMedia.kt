package ly.img.android.pesdk

import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Media given to the device stand-in: tracks through Robolectric's media shadows, audio as 16-bit
 * PCM that a registered pass-through decoder "decodes".
 */
object TestMedia {
    const val AUDIO_MIME = "audio/mp4a-latm"
    const val SAMPLE_RATE = 44100
    const val CHUNK_BYTES = 4096

    fun uri(path: String): Uri = Uri.parse("file://$path")

    /**
     * Registers a file with a video track of [durationUs] and, when [audio] is given, an audio track
     * of those stereo frames at [SAMPLE_RATE].
     */
    fun addVideo(path: String, durationUs: Long, frameRate: Int = 30, audio: ShortArray? = null, samples: ByteArray = ByteArray(0)): Uri {
        val format = MediaFormat.createVideoFormat("video/avc", 320, 240).apply {
            setLong(MediaFormat.KEY_DURATION, durationUs)
            setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
            // Matches the sample size TimedMediaExtractor divides read positions by, so one sample
            // is one video frame.
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, TimedMediaExtractor.SAMPLE_BYTES)
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, samples)
        if (audio != null) addAudio(path, audio)
        return uri(path)
    }

    fun addAudio(path: String, frames: ShortArray): Uri {
        addPassThroughCodecs()
        val format = MediaFormat.createAudioFormat(AUDIO_MIME, SAMPLE_RATE, 2).apply {
            // Duration from stereo frame count, truncated: 88200 shorts are 44100 frames, which is
            // 1_000_000 µs.
            setLong(MediaFormat.KEY_DURATION, frames.size / 2 * 1_000_000L / SAMPLE_RATE)
        }
        // The order must be set before asShortBuffer, because the short view keeps the byte order
        // the buffer had when the view was made.
        val bytes = ByteBuffer.allocate(frames.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(frames)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, bytes.array())
        return uri(path)
    }

    fun addPassThroughCodecs() {
        // The codec copies input to output unchanged. It is registered as both decoder and
        // encoder, so re-encoded audio passes through as the same PCM.
        val config = ShadowMediaCodec.CodecConfig(CHUNK_BYTES, CHUNK_BYTES) { input, output -> output.put(input) }
        ShadowMediaCodec.addDecoder(AUDIO_MIME, config)
        ShadowMediaCodec.addEncoder(AUDIO_MIME, config)
    }

    /** Stereo frames whose both channels hold [value]. */
    fun constant(frames: Int, value: Int) = ShortArray(frames * 2) { value.toShort() }

    /**
     * Waits until the state handler's worker has run what was queued, then runs what it posted to
     * the main thread.
     */
    fun StateHandler.settle() {
        // The second round lets work queued while the first round ran main-thread tasks settle as
        // well.
        repeat(2) {
            val done = CountDownLatch(1)
            setTimeOut(0, done) { _, _ -> done.countDown() }
            // The await result is ignored, so a worker that never runs the callback only delays
            // this by 10 seconds and does not fail here.
            done.await(10, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}

/**
 * The extractor shadow lacks sample times and flags: samples of [SAMPLE_BYTES] each, one a frame
 * of 30 fps, every [KEY_FRAME_INTERVAL]th a key frame.
 */
@Implements(MediaExtractor::class)
class TimedMediaExtractor : ShadowMediaExtractor() {
    private val sampleIndex: Int
        get() {
            // These are private ShadowMediaExtractor fields read by name, so renaming them in
            // Robolectric breaks this shadow.
            val track = ReflectionHelpers.getField<Int>(this, "selectedTrackIndex")
            // The read position is in bytes. For example, byte 250 is sample 2.
            return ReflectionHelpers.getField<IntArray>(this, "trackSampleReadPositions")[track] / SAMPLE_BYTES
        }

    @Implementation
    protected fun getSampleTime(): Long = sampleIndex * 1_000_000L / 30

    @Implementation
    protected fun getSampleFlags(): Int = if (sampleIndex % KEY_FRAME_INTERVAL == 0) MediaExtractor.SAMPLE_FLAG_SYNC else 0

    companion object {
        const val SAMPLE_BYTES = 100
        const val KEY_FRAME_INTERVAL = 10
    }
}

