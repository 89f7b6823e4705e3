package ly.img.android.pesdk.utils

import android.media.MediaFormat
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.MediaDecoder
import ly.img.android.pesdk.kotlin_extension.butMin
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock

/**
 * The audio track of [source], decoded to 16-bit PCM as far as it is read.
 *
 * @param autoPreBuffer decodes the whole track in the background at once.
 */
class PCMAudioData(val source: AudioSource, autoPreBuffer: Boolean = false) : IPCMAudioData {
    private val lock = ReentrantLock()

    /**
     * Null when the media has no audio track that can be read: it then reads as silence.
     */
    private var decoder: MediaDecoder? = try {
        // Any failure to open an audio decoder leaves the data silent rather than throwing.
        MediaDecoder(source.videoSource, "audio/")
    } catch (e: Exception) {
        null
    }
    private val format = decoder?.streamingFormat()
    /**
     * Without a format, the rate and channel count fall back to 1, so the divisions below have a
     * nonzero divisor.
     */
    private val sampleRate = format?.getInteger(MediaFormat.KEY_SAMPLE_RATE) ?: 1
    private val channelCount = format?.getInteger(MediaFormat.KEY_CHANNEL_COUNT) ?: 1

    private var samples = ShortArray(0)
    private var sampleCount = 0
    private val decodedFrames get() = (sampleCount / channelCount).toLong()

    init {
        // The thread is a daemon, so it does not keep the process alive. It takes the lock one
        // chunk at a time, so readers can interleave.
        if (autoPreBuffer) thread(isDaemon = true, name = "PCMAudioData prebuffer") { decodeUntil(Long.MAX_VALUE) }
    }

    /**
     * Decodes, a chunk at a time, until the source frame [frame] is decoded or the track ends.
     */
    private fun decodeUntil(frame: Long) {
        // The lock is held for one chunk only, never for the whole loop.
        while (lock.withLock { decodeNextChunk(frame) }) {
            // next chunk
        }
    }

    private fun decodeNextChunk(frame: Long): Boolean {
        val decoder = decoder ?: return false
        // Stops once the decoded frames pass the target.
        if (decodedFrames > frame) return false
        val hasMore = decoder.pullNextRawData { _, rawData ->
            val chunk = ByteBuffer.wrap(rawData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            if (sampleCount + chunk.remaining() > samples.size) {
                // The buffer doubles, or grows to fit exactly when one chunk is larger than that.
                // For example, 4096 slots holding 4000 samples plus a 1000-sample chunk grow to
                // 8192.
                samples = samples.copyOf((samples.size * 2).butMin(sampleCount + chunk.remaining()))
            }
            chunk.get(samples, sampleCount, chunk.remaining())
            // Bytes over two, since each sample is a 16-bit little-endian short.
            sampleCount += rawData.size / 2
        }
        if (!hasMore) {
            // At the end of the track the decoder is released and nulled, so getBufferFillRate
            // then reports 1.
            decoder.release()
            this.decoder = null
        }
        return hasMore
    }

    private fun sourceFrameOf(index: Long, destinationSampleRate: Int) =
        if (destinationSampleRate == sampleRate) index else index * sampleRate / destinationSampleRate

    override fun readData(buffer: ShortArray, startIndex: Long, destinationSampleRate: Int, destinationOutputChannelCount: Int): Long {
        val frames = buffer.size / destinationOutputChannelCount
        // Decodes chunk by chunk first, then copies the frames under one lock.
        decodeUntil(sourceFrameOf(startIndex + frames, destinationSampleRate))
        lock.withLock {
            for (i in 0 until frames) {
                val sourceFrame = sourceFrameOf(startIndex + i, destinationSampleRate)
                for (channel in 0 until destinationOutputChannelCount) {
                    // Frames before 0, or not decoded yet, read as silence.
                    buffer[i * destinationOutputChannelCount + channel] = if (sourceFrame in 0 until decodedFrames) {
                        // Channels wrap by modulo. A mono source fills every output channel, and
                        // source channels beyond the output count are dropped.
                        samples[(sourceFrame * channelCount).toInt() + channel % channelCount]
                    } else 0
                }
            }
        }
        return startIndex + frames
    }

    /**
     * The share of the frames from [minIndex] to [startIndex] that is decoded; 1 when all of it is.
     */
    fun getBufferFillRate(startIndex: Long, minIndex: Long, destinationSampleRate: Int): Float = lock.withLock {
        if (decoder == null) return 1f
        // The decoded frame count, converted to the destination rate.
        val decoded = decodedFrames * destinationSampleRate / sampleRate
        ((decoded - minIndex).toFloat() / (startIndex - minIndex).butMin(1)).coerceIn(0f, 1f)
    }

    override fun release() = lock.withLock {
        decoder?.release()
        decoder = null
        samples = ShortArray(0)
        sampleCount = 0
    }

    companion object {
        /**
         * The multiplication comes first so integer division keeps precision. For example,
         * 500_000_000 ns at 44100 Hz is sample 22050.
         */
        @JvmStatic
        fun nanoTimeToSampleIndex(timeInNano: Long, sampleRate: Int): Long = timeInNano * sampleRate / 1_000_000_000L

        /**
         * The time of the sample at [index], in a stream of [channelCount] interleaved channels.
         */
        @JvmStatic
        @JvmOverloads
        fun sampleIndexToNanoTime(index: Long, sampleRate: Int, channelCount: Int = 1): Long =
            index / channelCount * 1_000_000_000L / sampleRate
    }
}
