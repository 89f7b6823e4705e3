/*
 * Encodes one track into a shared NativeMediaMuxer in one of two ways: it feeds raw frames from a
 * MediaDecoder into a MediaCodec and drains the encoded output on a background thread, or it
 * copies encoded samples from the source straight into the muxer. Construction registers the
 * encoder with the muxer. start() starts the codec and the drain thread, and stop() ends the
 * thread before the codec is stopped and released. The feeding, copying and draining paths share
 * trackIndex, bufferInfo, endOfStreamIsFlushed and encodedPresentationTimeInNanoseconds.
 * hotChangeCodec replaces the codec but keeps the source and the muxer track.
 */
package ly.img.android.pesdk.backend.encoder.video

import android.media.MediaCodec
import android.util.Log
import java.nio.ByteBuffer
import ly.img.android.pesdk.backend.decoder.MediaDecoder
import ly.img.android.pesdk.backend.decoder.media.InputBufferCompat
import ly.img.android.pesdk.backend.decoder.media.OutputBufferCompat
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.TerminableLoop
import ly.img.android.pesdk.utils.TerminableThread

/**
 * Source frames before startAtNanosecond are dropped, and the first frame at or after
 * endAtNanosecond ends the stream.
 */
internal class NativeCodecEncoder(
    private val muxer: NativeMediaMuxer,
    private var codec: MediaCodec,
    private var startAtNanosecond: Long = 0,
    private var endAtNanosecond: Long = Long.MAX_VALUE,

    private val copySource: MediaDecoder? = null
) : CodecEncoder {
    /**
     * Stays -1 until startCopyMode or the first output format change adds a track. A codec change
     * keeps it.
     */
    private var trackIndex = -1

    /**
     * Reused by copySourceSample and drainEncoder for the metadata of the current sample.
     */
    private var bufferInfo = MediaCodec.BufferInfo()

    /**
     * Created on the first copySourceSample call. Creating it makes that call search for a key
     * frame.
     */
    private var sampleBuffer: ByteBuffer? = null

    /**
     * Once set, feeding and copying return early and the drain loop exits.
     */
    private var endOfStreamIsFlushed = false
    private var encoderOutputBuffers = OutputBufferCompat(codec)
    private var encoderInputBuffers = InputBufferCompat(codec)
    /**
     * The drain loop obeys this only when the codec has no output ready, so pending output is
     * still written.
     */
    private var encoderAskToStop = false


    /**
     * Holds the last drained output time, rounded up to the end of its microsecond.
     * copySourceSample skips source samples older than this time.
     */
    private var encodedPresentationTimeInNanoseconds: Long = -1
    /**
     * start() reads it through value, and stop() destroys it. stop() does nothing unless it
     * exists.
     */
    private val terminableThread = SingletonReference<TerminableThread> {
        TerminableThread("Encoder " + System.nanoTime()) {
            drainEncoder(it)
        }
    }

    init {
        muxer.addEncoder(this)
    }

    fun start() {
        // Cleared first so that a restarted loop does not end at its first idle poll.
        encoderAskToStop = false
        codec.start()
        terminableThread.value.start()
    }

    private fun release(releaseSource: Boolean) {
        codec.stop()
        codec.release()
        if (releaseSource) copySource?.release()
    }

    /**
     * @param releaseSource also releases the copy source; a codec change keeps it.
     */
    fun stop(releaseSource: Boolean = true) {
        // The codec is stopped and released inside the destroy callback, after terminateSync on
        // the thread.
        if (terminableThread.exists()) {
            encoderAskToStop = true
            terminableThread.destroy {
                it.terminateSync(false)
                release(releaseSource)
            }
        }
    }

    fun hotChangeCodec(codec: MediaCodec) {
        // Passes false so the copy source stays open for the new codec.
        stop(false)
        this.codec = codec
        // The buffer wrappers are built from a codec, so they must be rebuilt for the new one.
        encoderOutputBuffers = OutputBufferCompat(codec)
        encoderInputBuffers = InputBufferCompat(codec)
        start()
    }

    fun decodeSource(
        maxPresentationTimeInNanoseconds: Long,
        sendEndOfStream: Boolean = false
    ) {
        // Feeds frames until decodeSourceFrame reports that none are left.
        while (decodeSourceFrame(maxPresentationTimeInNanoseconds, sendEndOfStream)) {
            // nothing
        }
    }

    /**
     * Feeds at most one raw source frame and returns true while more frames should follow. It
     * returns false with no source, after end of stream, when the source runs dry, or once a frame
     * reaches the limit.
     */
    fun decodeSourceFrame(
        maxPresentationTimeInNanoseconds: Long = Long.MAX_VALUE,
        sendEndOfStream: Boolean = false
    ): Boolean {
        if (endOfStreamIsFlushed) {
            return false
        }
        // Stays Long.MAX_VALUE if no input buffer frees up within the timeout or the codec throws,
        // so the call then reports no frames left.
        var presentationTimeInNanoseconds: Long = Long.MAX_VALUE
        var endOfStreamQueued = false


        val hasMoreRawData = copySource?.pullNextRawData { sourceInfo, rawData ->
            try {
                val inputBufferIndex = codec.dequeueInputBuffer(INPUT_TIMEOUT_IN_MICROSECONDS)

                if (inputBufferIndex >= 0) {
                    encoderInputBuffers[inputBufferIndex]?.apply {
                        clear()
                        put(rawData)
                    }?.also {
                        val sourceTimeInMicroseconds = sourceInfo.presentationTimeUs
                        // Times are shifted so the output starts at zero. For example,
                        // startAtNanosecond 2_000_000_000 and a source time of 2_500_000 µs give
                        // 500_000 µs and 500_000_000 ns. Frames with a negative output time lie
                        // before the start: their input buffer goes back empty.
                        val outputTimeInMicroseconds = sourceTimeInMicroseconds - (startAtNanosecond / 1000L)
                        presentationTimeInNanoseconds = sourceTimeInMicroseconds * 1000L - startAtNanosecond
                        if (outputTimeInMicroseconds >= 0) {
                            // For example, endAtNanosecond 5_000_000_000 and a source time of
                            // 5_000_000 µs give 5_000_000_000 ns, so the frame is flagged. The
                            // flag is written into the source's own info object.
                            if (sourceTimeInMicroseconds * 1000L >= endAtNanosecond) {
                                sourceInfo.flags = sourceInfo.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
                            }
                            codec.queueInputBuffer(
                                inputBufferIndex,
                                0,
                                rawData.size,
                                outputTimeInMicroseconds,
                                sourceInfo.flags
                            )
                            // Remembered so that no second end-of-stream buffer is queued below.
                            endOfStreamQueued = sourceInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        } else {
                            codec.queueInputBuffer(inputBufferIndex, 0, 0, 0, 0)
                        }
                    }
                }
            } catch (e: Exception) {
                // frame is skipped on codec errors
            }
        }
        // Null only when there is no copy source.
        if (hasMoreRawData == null) {
            return false
        }
        // A false hasMoreRawData means the source has no more raw data. Otherwise decoding stops
        // once a frame reaches the caller's limit.
        val framesLeft = hasMoreRawData && presentationTimeInNanoseconds < maxPresentationTimeInNanoseconds
        if (sendEndOfStream && !framesLeft && !endOfStreamQueued) {
            // A codec fed through input buffers takes its end of stream as an empty flagged buffer,
            // unless the last frame already carried it.
            val inputBufferIndex = codec.dequeueInputBuffer(INPUT_TIMEOUT_IN_MICROSECONDS)
            if (inputBufferIndex >= 0) {
                codec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            }
        }

        return framesLeft
    }


    /**
     * Adds the muxer track from the source format once. It needs a copy source.
     */
    fun startCopyMode() {
        try {
            if (trackIndex < 0) {
                trackIndex = muxer.addTrack(copySource!!.streamingFormat())
            }
        } catch (e: IllegalStateException) {
            throw IllegalStateException()
        }
    }

    /**
     * Returns -1 without a source or after end of stream, and 0 while the muxer has not started.
     * Otherwise it returns the written sample's time in nanoseconds, or -1 when that sample ends
     * the stream.
     */
    fun copySourceSample(maxPresentationTimeInNanoseconds: Long = Long.MAX_VALUE): Long {
        val copySource = this.copySource ?: return -1

        if (!muxer.muxerStarted) {
            return 0
        }

        if (endOfStreamIsFlushed) {
            return -1
        }

        var searchKeyFrame = false
        val sampleBuffer = sampleBuffer ?: copySource.createSampleBuffer().also {
            searchKeyFrame = true
            this.sampleBuffer = it
        }
        // For example, an encoded output at 1_000 µs was stored as 1_000_999 ns, which gives 1_000
        // µs here.
        val min = encodedPresentationTimeInNanoseconds / 1000
        // Pulls until the sample is not older than min (or ends the stream) and, on the first
        // call, is a key frame. For example, with min 1_000 and samples at 960, 993 and 1_026 µs,
        // the sample at 1_026 is written.
        do {
            copySource.pullNextSampleData(sampleBuffer, bufferInfo)
        } while ((bufferInfo.presentationTimeUs < min &&
                    0 == (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM)) ||
            searchKeyFrame &&
            0 == (bufferInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME)
        )
        var postFrameHasContent = true
        val presentationTimeInNanoseconds: Long = bufferInfo.presentationTimeUs * 1000

        if (presentationTimeInNanoseconds < maxPresentationTimeInNanoseconds) {
            if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                bufferInfo.flags = bufferInfo.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
                endOfStreamIsFlushed = true
                postFrameHasContent = false
            }
        } else {
            bufferInfo.flags = bufferInfo.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
            endOfStreamIsFlushed = true
            postFrameHasContent = false
        }

        try {
            muxer.writeSampleData(
                trackIndex,
                sampleBuffer,
                bufferInfo
            )
            return if (postFrameHasContent) presentationTimeInNanoseconds else -1
        } catch (e: IllegalStateException) {
            throw IllegalStateException()
        }
    }

    /**
     * Runs on the terminable thread until end of stream, until the loop dies, or until a stop
     * request meets an idle codec.
     */
    internal fun drainEncoder(loop: TerminableLoop) {
        muxerStart@ while (loop.isAlive) {
            if (endOfStreamIsFlushed) break
            // Output stays in the codec while a track exists but the muxer has not started. Before
            // any track exists, dequeuing goes on so that the format change can add one.
            if (!muxer.muxerStarted && trackIndex != -1) {
                Thread.sleep(1)
                continue
            }

            // A zero timeout polls without waiting.
            val encoderStatus = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_IN_MICROSECONDS)


            if (encoderStatus >= 0) {
                val encodedData = encoderOutputBuffers[encoderStatus]
                    ?: throw RuntimeException("EncoderOutputBuffer $encoderStatus was null.")

                // Adding 999 puts the time at the last nanosecond of its microsecond. For example,
                // 1_000 µs becomes 1_000_999 ns.
                encodedPresentationTimeInNanoseconds = bufferInfo.presentationTimeUs * 1000 + 999
                // codec config data and empty buffers are not written as samples
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && bufferInfo.size != 0) {
                    // Narrows the buffer to exactly the bytes of this sample.
                    encodedData.position(bufferInfo.offset)
                    encodedData.limit(bufferInfo.offset + bufferInfo.size)

                    muxer.writeSampleData(trackIndex, encodedData, bufferInfo)
                }

                // The buffer goes back to the codec whether or not it was written.
                codec.releaseOutputBuffer(encoderStatus, false)

                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    endOfStreamIsFlushed = true
                    break@muxerStart // out of while
                }

            } else if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (encoderAskToStop) {
                    loop.isAlive = false
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // ignored
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A changed codec writes on into the track of the first one.
                if (trackIndex < 0) trackIndex = muxer.addTrack(codec.outputFormat)
            } else {
                Log.w(
                    "Encoder",
                    "unexpected result from audioEncoder.dequeueOutputBuffer: $encoderStatus"
                )
            }
        }
    }

    /**
     * In MediaCodec, signalEndOfInputStream applies to codecs fed from a Surface. It is skipped
     * once end of stream is flushed, and any failure is only printed.
     */
    fun signalEndOfInputStream() {
        if (!endOfStreamIsFlushed) {
            try {
                codec.signalEndOfInputStream()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        private const val TIMEOUT_IN_MICROSECONDS = 0L
        /**
         * Each input dequeue waits up to half a second.
         */
        private const val INPUT_TIMEOUT_IN_MICROSECONDS = 500_000L
        private const val DEBUG = false
    }
}
