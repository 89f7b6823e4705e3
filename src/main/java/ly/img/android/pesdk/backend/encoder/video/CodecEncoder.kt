package ly.img.android.pesdk.backend.encoder.video

/**
 * An encoder that writes into a [NativeMediaMuxer].
 */
interface CodecEncoder
