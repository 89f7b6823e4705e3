package ly.img.android.pesdk.backend.model.constant

/**
 * Formats of the exported file.
 */
enum class ExportFormat {
    /**
     * The MP4 choice matches NativeMediaMuxer's default MPEG-4 output.
     */
    VIDEO_MP4,
    VIDEO_VP8
}
