package ly.img.android.pesdk.backend.model.constant

/**
 * Enum for a subset of video export formats. The use of this subset is optional.
 * For a full list of export formats see [ExportFormat]
 *
 */
enum class VideoExportFormat(val exportFormat: ExportFormat) {
    /**
     * Each entry only wraps an [ExportFormat] value, so callers pass exportFormat on rather than
     * the enum itself.
     */
    MP4(ExportFormat.VIDEO_MP4),
    VP8(ExportFormat.VIDEO_VP8)

}
