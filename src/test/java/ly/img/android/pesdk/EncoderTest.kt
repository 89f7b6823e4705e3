package ly.img.android.pesdk

import android.media.MediaCodec
import android.media.MediaFormat
import ly.img.android.pesdk.backend.decoder.MediaDecoder
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.encoder.video.NativeCodecEncoder
import ly.img.android.pesdk.backend.encoder.video.NativeMediaMuxer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TimedMediaExtractor::class])
class EncoderTest {
    private val file = File.createTempFile("encoded", ".mp4")
    private val muxer = NativeMediaMuxer(file.path)

    private fun source(path: String, mimePrefix: String) = MediaDecoder(VideoSource.create(TestMedia.uri(path)), mimePrefix)

    private fun codec() = MediaCodec.createEncoderByType(TestMedia.AUDIO_MIME).apply {
        configure(MediaFormat.createAudioFormat(TestMedia.AUDIO_MIME, TestMedia.SAMPLE_RATE, 2), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
    }

    @Test
    fun copyModeCopiesFromTheFirstKeyFrameUntilTheEndTime() {
        TestMedia.addVideo("/media/c.mp4", 1_000_000, samples = ByteArray(30 * 100) { (it / 100).toByte() })
        // The source is at a start time inside the first group of pictures; the next key frame is the 10th.
        val source = source("/media/c.mp4", "video/")
        repeat(3) { source.pullNextSampleData(ByteBuffer.allocate(100), MediaCodec.BufferInfo()) }
        val encoder = NativeCodecEncoder(muxer, codec(), copySource = source)
        val other = NativeCodecEncoder(muxer, codec(), copySource = source("/media/c.mp4", "video/"))

        encoder.startCopyMode()
        assertEquals(0, encoder.copySourceSample())
        other.startCopyMode()
        val times = generateSequence { encoder.copySourceSample(780_000_000) }.takeWhile { it != -1L }.toList()
        assertEquals(-1, encoder.copySourceSample())
        muxer.release()

        // The first sample past the end time, the 24th, is still written, flagged end of stream.
        assertEquals((10..23).map { it * 1_000_000L / 30 * 1000 }, times)
        assertArrayEquals(ByteArray(15 * 100) { (10 + it / 100).toByte() }, file.readBytes())
    }

    @Test
    fun encodingWithTheChangedCodecWritesTheDrainedSamples() {
        TestMedia.addAudio("/media/e.mp4", TestMedia.constant(3000, 7))
        val encoder = NativeCodecEncoder(muxer, codec(), copySource = source("/media/e.mp4", "audio/"))

        // The codec is changed before anything is encoded; hotChangeCodec starts the new one.
        encoder.hotChangeCodec(codec())
        encoder.decodeSource(Long.MAX_VALUE, sendEndOfStream = true)
        // stop() waits until the drain thread has written what is pending.
        encoder.stop()
        muxer.release()

        assertArrayEquals(ByteArray(12000) { if (it % 2 == 0) 7 else 0 }, file.readBytes())
    }
}
