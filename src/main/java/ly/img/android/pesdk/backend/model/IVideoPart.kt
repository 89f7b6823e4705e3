package ly.img.android.pesdk.backend.model

import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.VideoSource

/**
 * A video part.
 */
interface IVideoPart : Parcelable {
    /**
     * The source of the video part.
     */
    var videoSource: VideoSource

    /**
     * The trim start value in nanoseconds.
     */
    var trimStartInNanoseconds: Long

    /**
     * The trim end value in nanoseconds.
     */
    var trimEndInNanoseconds: Long
}
