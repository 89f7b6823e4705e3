package ly.img.android.pesdk

import android.media.MediaCodec
import android.media.MediaFormat
import ly.img.android.pesdk.backend.decoder.MediaDecoder
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.encoder.video.NativeCodecEncoder
import ly.img.android.pesdk.backend.encoder.video.NativeMediaMuxer
import ly.img.android.pesdk.utils.SingletonReference
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.ByteBuffer

/**
 * MediaExtractor is shadowed by TimedMediaExtractor, which sets the sample times these tests
 * expect.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TimedMediaExtractor::class])
class EncoderTest {
    /**
     * The muxer writes to this file; the tests compare its bytes.
     */
    private val file = File.createTempFile("encoded", ".mp4")
    private val muxer = NativeMediaMuxer(file.path)

    /**
     * Decodes the first track of the file whose MIME type starts with mimePrefix.
     */
    private fun source(path: String, mimePrefix: String) = MediaDecoder(VideoSource.create(TestMedia.uri(path)), mimePrefix)

    private fun codec() = MediaCodec.createEncoderByType(TestMedia.AUDIO_MIME).apply {
        configure(MediaFormat.createAudioFormat(TestMedia.AUDIO_MIME, TestMedia.SAMPLE_RATE, 2), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
    }

    @Test
    fun copyModeCopiesFromTheFirstKeyFrameUntilTheEndTime() {
        // 30 samples of 100 bytes over 1 s; sample k is filled with k and lies at k·1_000_000 / 30
        // µs.
        TestMedia.addVideo("/media/c.mp4", 1_000_000, samples = ByteArray(30 * 100) { (it / 100).toByte() })
        // The source is at a start time inside the first group of pictures; the next key frame is the 10th.
        val source = source("/media/c.mp4", "video/")
        repeat(3) { source.pullNextSampleData(ByteBuffer.allocate(100), MediaCodec.BufferInfo()) }
        val encoder = NativeCodecEncoder(muxer, codec(), copySource = source)
        val other = NativeCodecEncoder(muxer, codec(), copySource = source("/media/c.mp4", "video/"))

        encoder.startCopyMode()
        assertEquals(0, encoder.copySourceSample())
        other.startCopyMode()
        // Collects the written sample times until -1 marks the end.
        val times = generateSequence { encoder.copySourceSample(780_000_000) }.takeWhile { it != -1L }.toList()
        assertEquals(-1, encoder.copySourceSample())
        // The file is read only after the muxer is released.
        muxer.release()

        // The first sample past the end time, the 24th, is still written, flagged end of stream.
        assertEquals((10..23).map { it * 1_000_000L / 30 * 1000 }, times)
        // 15 samples, 10 through 24.
        assertArrayEquals(ByteArray(15 * 100) { (10 + it / 100).toByte() }, file.readBytes())
    }

    /** The drain thread ends by itself once the encoder's end of stream is drained. */
    private fun assertDrainEnds(encoder: NativeCodecEncoder) {
        // terminableThread is the drain thread, read by reflection.
        val thread = ReflectionHelpers.getField<SingletonReference<Thread>>(encoder, "terminableThread").value
        thread.join(2000)
        assertFalse(thread.isAlive)
    }

    /** Chunks of [TestMedia.CHUNK_BYTES] each; chunk k holds the value k. */
    private fun chunks(count: Int) = ShortArray(count * TestMedia.CHUNK_BYTES / 2) { (it * 2 / TestMedia.CHUNK_BYTES).toShort() }

    /**
     * Expected bytes for the chunks in range: each short k is written low byte first, as k then 0.
     */
    private fun bytesOfChunks(range: IntRange) =
        ByteArray((range.last - range.first + 1) * TestMedia.CHUNK_BYTES) { if (it % 2 == 0) (range.first + it / TestMedia.CHUNK_BYTES).toByte() else 0 }

    @Test
    fun encodingWithTheChangedCodecWritesTheDrainedSamples() {
        TestMedia.addAudio("/media/e.mp4", chunks(4))
        val encoder = NativeCodecEncoder(muxer, codec(), copySource = source("/media/e.mp4", "audio/"))

        encoder.start()
        assertTrue(encoder.decodeSourceFrame())
        // Swapped after one frame; all four chunks must still reach the file.
        encoder.hotChangeCodec(codec())
        // The new codec's drain thread finds nothing pending at first, and goes on.
        Thread.sleep(100)
        // Long.MAX_VALUE sets no limit, so every chunk is encoded.
        encoder.decodeSource(Long.MAX_VALUE, sendEndOfStream = true)
        assertDrainEnds(encoder)
        muxer.release()

        assertArrayEquals(bytesOfChunks(0..3), file.readBytes())
    }

    @Test
    fun encodingSkipsTheFramesBeforeTheStartAndEndsAtTheLimit() {
        // The extractor stand-in gives chunk k the time of its 100-byte sample: chunk 11 is at 15 s,
        // 12 at 16.37 s, 13 at 17.73 s and 14 at 19.1 s; the 11 chunks before outnumber the codec's
        // input buffers.
        TestMedia.addAudio("/media/t.mp4", chunks(20))
        // The 3 s limit below counts from this 15 s start: chunks 11..13 are before 18 s and 14 is
        // the first past it.
        val encoder = NativeCodecEncoder(muxer, codec(), startAtNanosecond = 15_000_000_000, copySource = source("/media/t.mp4", "audio/"))

        encoder.start()
        // The first frame at or past the limit is still encoded, then the end of stream is sent.
        encoder.decodeSource(3_000_000_000, sendEndOfStream = true)
        assertDrainEnds(encoder)
        muxer.release()

        assertArrayEquals(bytesOfChunks(11..14), file.readBytes())
    }
}
