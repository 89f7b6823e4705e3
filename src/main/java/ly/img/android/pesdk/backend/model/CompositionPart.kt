package ly.img.android.pesdk.backend.model

import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource

/**
 * One video of a composition with its trim, placed on the composition's time line.
 */
interface CompositionPart : Parcelable {
    val videoSource: VideoSource
    val audioSource: AudioSource
    /**
     * The trim bounds are times of this part's own video; the global bounds are times on the
     * composition's time line.
     */
    var trimStartInNano: Long
    var trimEndInNano: Long
    val globalStartInNano: Long
    val globalEndInNano: Long
    val trimDurationInNano: Long
    val durationInNano: Long
    val isLast: Boolean
    val isTrimmed: Boolean

    /**
     * Converts a time of the composition into a time of this part's video.
     *
     * @param clamp keeps the time inside the part's trim.
     */
    fun getInternalPresentationTimeInNano(globalPresentationTimeInNano: Long, clamp: Boolean = true): Long
}
