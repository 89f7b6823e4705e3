package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.constant.VideoExportFormat

/**
 * This Settings defines the video export configuration
 */
open class VideoEditorSaveSettings @JvmOverloads constructor(parcel: Parcel? = null) :
    SaveSettings(parcel) {

    /**
     * The sentinel -1 means the source bit rate is kept rather than a fixed target.
     */
    private val bitRateDelegate = value(TAKE_SOURCE_BIT_RATE, RevertStrategy.NONE)
    private val bitsPerPixelDelegate = value<Float?>(null, RevertStrategy.NONE)
    private val exportSizeDelegate = value(TAKE_SOURCE_SIZE, RevertStrategy.NONE)
    private val iFrameIntervalInSecondsDelegate = value(
        DEFAULT_I_FRAME_INTERVAL,
        RevertStrategy.NONE
    )
    private val allowFastTrimDelegate = value(false, RevertStrategy.NONE)
    private val allowOrientationMatrixMetadataDelegate = value(false, RevertStrategy.NONE)
    private val exportFrameRateDelegate = value(TAKE_SOURCE_FPS, RevertStrategy.NONE)

    /**
     * Bit rate of the exported video, [TAKE_SOURCE_BIT_RATE] to take the bit rate of the source.
     */
    var bitRate: Int by bitRateDelegate

    /**
     * Bits per pixel of the exported video, null if not set.
     */
    var bitsPerPixel: Float? by bitsPerPixelDelegate

    /**
     * Size of the exported video, [TAKE_SOURCE_SIZE] to take the size of the source.
     */
    var exportSize: ImageSize by exportSizeDelegate

    /**
     * Interval between key frames of the exported video, in seconds.
     */
    var iFrameIntervalInSeconds: Int by iFrameIntervalInSecondsDelegate
    /**
     * Whether fast trimming is allowed.
     */
    var allowFastTrim: Boolean by allowFastTrimDelegate
    /**
     * Whether orientation matrix metadata may be written to the exported file.
     */
    var allowOrientationMatrixMetadata: Boolean by allowOrientationMatrixMetadataDelegate
    /**
     * Read-only here, so the export keeps the default TAKE_SOURCE_FPS (-1) and uses the source
     * frame rate.
     */
    val exportFrameRate: Int by exportFrameRateDelegate

    /**
     * Sets the format of the exported video file
     *
     * @param exportFormat The format
     */
    fun setVideoExportFormat(exportFormat: VideoExportFormat) {
        // Stores the enum's underlying format value in the inherited exportFormat property.
        this.exportFormat = exportFormat.exportFormat
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val TAKE_SOURCE_SIZE: ImageSize = ImageSize.ZERO
        const val TAKE_SOURCE_FPS = -1
        const val TAKE_SOURCE_BIT_RATE = -1
        /**
         * Two seconds between key frames, so a 30 fps video gets a key frame every 60 frames.
         */
        const val DEFAULT_I_FRAME_INTERVAL = 2
        @JvmField
        val CREATOR: Parcelable.Creator<VideoEditorSaveSettings> =
            object : Parcelable.Creator<VideoEditorSaveSettings> {
                override fun createFromParcel(source: Parcel): VideoEditorSaveSettings {
                    // Delegates to the parcel constructor so all delegated values are restored
                    // from the parcel.
                    return VideoEditorSaveSettings(source)
                }

                override fun newArray(size: Int): Array<VideoEditorSaveSettings?> {
                    // Parcelable requires a null-filled array of the requested size.
                    return arrayOfNulls(size)
                }
            }
    }
}
