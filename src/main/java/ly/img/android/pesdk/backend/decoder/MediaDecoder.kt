package ly.img.android.pesdk.backend.decoder

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.nio.ByteBuffer

/**
 * One track of a media: the first whose mime type starts with [mimePrefix] ("audio/" or
 * "video/"). It gives the track's samples as they are, or decoded.
 */
class MediaDecoder(source: VideoSource, mimePrefix: String) {
    private val extractor = MediaExtractor()
    /**
     * selectTrack throws when no track matches, so construction fails for such media.
     */
    private val trackIndex = source.selectTrack(extractor, mimePrefix)
    private val bufferInfo = MediaCodec.BufferInfo()
    /**
     * Kept so an end-of-stream info carries the time of the last sample instead of 0.
     */
    private var lastSampleTimeInMicroseconds = 0L
    private var inputEnded = false
    private var outputEnded = false

    /**
     * Made on the first decode, so a track that is only copied needs no decoder.
     */
    private var decoder: MediaCodec? = null

    /**
     * The format of the track.
     */
    fun streamingFormat(): MediaFormat = extractor.getTrackFormat(trackIndex)

    /**
     * A buffer that holds the largest sample of the track.
     */
    fun createSampleBuffer(): ByteBuffer =
        ByteBuffer.allocateDirect(streamingFormat().getInteger(MediaFormat.KEY_MAX_INPUT_SIZE, DEFAULT_SAMPLE_BUFFER_SIZE))

    /**
     * Reads the next sample as it is into [buffer], with its time, size and flags into [info];
     * past the last one, [info] is flagged end of stream.
     */
    fun pullNextSampleData(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        // Clearing first keeps a position or limit left from the previous sample from cutting the
        // read short.
        buffer.clear()
        val size = extractor.readSampleData(buffer, 0)
        if (size < 0) {
            info.set(0, 0, lastSampleTimeInMicroseconds, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        } else {
            lastSampleTimeInMicroseconds = extractor.sampleTime
            // Position and limit frame exactly the sample for whoever reads the buffer next.
            buffer.position(0).limit(size)
            // Of the extractor's flags only the sync flag has the value of its codec flag, the key frame.
            info.set(0, size, lastSampleTimeInMicroseconds, extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC)
            extractor.advance()
        }
    }

    /**
     * Decodes until the next chunk of raw data and hands it to [block]; the last one is flagged end
     * of stream.
     *
     * @return false once the track has ended.
     */
    fun pullNextRawData(block: (info: MediaCodec.BufferInfo, rawData: ByteArray) -> Unit): Boolean {
        // Configured without a surface, so decoded output arrives in byte buffers that can be
        // copied.
        val codec = decoder ?: streamingFormat().let { format ->
            MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!).apply {
                configure(format, null, null, 0)
                start()
            }
        }.also { decoder = it }
        while (!outputEnded) {
            // Once end of stream is queued, no more input is fed, but draining continues.
            if (!inputEnded) queueNextSample(codec)
            // A negative index, such as try-again or format-changed, just loops again.
            val index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_IN_MICROSECONDS)
            if (index >= 0) {
                // Copied out, because the buffer goes back to the codec on release.
                val rawData = ByteArray(bufferInfo.size)
                codec.getOutputBuffer(index)!!.apply { position(bufferInfo.offset) }.get(rawData)
                codec.releaseOutputBuffer(index, false)
                outputEnded = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                // Empty chunks before the end are skipped; the last one is handed on even when
                // empty so the caller sees the end flag.
                if (rawData.isNotEmpty() || outputEnded) {
                    block(bufferInfo, rawData)
                    return !outputEnded
                }
            }
        }
        // Reached only when called again after the end.
        return false
    }

    private fun queueNextSample(codec: MediaCodec) {
        val index = codec.dequeueInputBuffer(TIMEOUT_IN_MICROSECONDS)
        // No free input buffer within the timeout; the next loop tries again.
        if (index < 0) return
        val size = extractor.readSampleData(codec.getInputBuffer(index)!!, 0)
        if (size < 0) {
            codec.queueInputBuffer(index, 0, 0, lastSampleTimeInMicroseconds, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            inputEnded = true
        } else {
            lastSampleTimeInMicroseconds = extractor.sampleTime
            codec.queueInputBuffer(index, 0, size, lastSampleTimeInMicroseconds, 0)
            extractor.advance()
        }
    }

    fun release() {
        decoder?.run {
            // The codec is stopped before release and exists only if something was decoded.
            stop()
            release()
        }
        extractor.release()
    }

    companion object {
        /**
         * Each wait for a codec buffer lasts at most 10 ms.
         */
        private const val TIMEOUT_IN_MICROSECONDS = 10_000L
        private const val DEFAULT_SAMPLE_BUFFER_SIZE = 1024 * 1024
    }
}
