/*
 * Holds the export format, MP4 video by default; it is parceled with the other settings, changing
 * it dispatches no event, and reset leaves it alone.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * What the editor exports.
 */
open class SaveSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {
    var exportFormat: ExportFormat by value(ExportFormat.VIDEO_MP4, RevertStrategy.NONE)
}
