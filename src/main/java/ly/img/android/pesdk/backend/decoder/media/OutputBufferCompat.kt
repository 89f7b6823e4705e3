package ly.img.android.pesdk.backend.decoder.media

import android.media.MediaCodec
import java.nio.ByteBuffer

/**
 * The output buffers of a codec, by index.
 */
class OutputBufferCompat(private val codec: MediaCodec) {
    /**
     * Null when the index is not a dequeued output buffer of the codec.
     */
    operator fun get(index: Int): ByteBuffer? = codec.getOutputBuffer(index)
}
