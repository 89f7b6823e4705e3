package ly.img.android.pesdk.backend.encoder.video

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import java.nio.ByteBuffer

/**
 * One output file, shared by its encoders. The muxer starts once every encoder added to it has
 * added its track; [release] finishes the file.
 */
class NativeMediaMuxer(outputPath: String, format: Int = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) {
    private val muxer = MediaMuxer(outputPath, format)
    private var encoderCount = 0
    private var trackCount = 0

    @Volatile
    var muxerStarted = false
        private set

    @Synchronized
    fun addEncoder(encoder: CodecEncoder) {
        // Every encoder must be added before the first track is, or the muxer starts with too few
        // tracks.
        encoderCount++
    }

    @Synchronized
    fun addTrack(format: MediaFormat): Int = muxer.addTrack(format).also {
        // Starts as soon as the last expected track is added; MediaMuxer takes no tracks after
        // start and no samples before.
        if (++trackCount == encoderCount) {
            muxer.start()
            muxerStarted = true
        }
    }

    @Synchronized
    fun writeSampleData(trackIndex: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) =
        muxer.writeSampleData(trackIndex, buffer, info)

    @Synchronized
    fun release() {
        // Stopping a muxer that never started throws, so only a started one is stopped.
        if (muxerStarted) muxer.stop()
        muxer.release()
    }
}
