package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.WorkerThread

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.clamp

open class AudioOverlaySettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * The currently selected audio track.
     *
     */
    var audioOverlay: AudioTrackAsset? by value<AudioTrackAsset?>(
        value = null, strategy = RevertStrategy.NONE, callOnChange = Event.AUDIO_OVERLAY_SOURCE
    )

    /**
     * Start time of the audio overlay in nanoseconds.
     *
     * @see AudioOverlaySettings.audioOverlay
     */
    var startInNanoseconds: Long by value(
        value = 0L, strategy = RevertStrategy.NONE, callOnChange = Event.START_TIME
    )

    /**
     * @return The duration of the audio input data in nanoseconds time.
     */
    @WorkerThread
    fun getDurationInNanoseconds(): Long {
        // Returns 0 when no track is selected or its source reports no format info, so callers
        // cannot tell "no audio" from a zero-length track.
        return audioOverlay?.audioSource?.fetchFormatInfo()?.durationInNanoseconds ?: 0L
    }

    /**
     * The public audioLevel setter is the only place that clamps; writes to this backing value
     * skip the range check.
     */
    private var audioLevelValue: Float by value(
        value = 0F, strategy = RevertStrategy.NONE, callOnChange = Event.AUDIO_LEVEL
    )

    /**
     * The audio level, clamped to the range from **-1** to **1**.
     */
    var audioLevel: Float
        get() = audioLevelValue
        set(value) {
            // Out-of-range input is clamped rather than rejected, so 1.5 is stored as 1 and -3 as
            // -1.
            audioLevelValue = value.clamp(-1F, 1F)
        }

    override fun reset() {
        super.reset()
        // Fields are cleared only when the license check passes; otherwise reset keeps the current
        // track, start time and level.
        if (isAllowedWithLicensed()) {
            startInNanoseconds = 0L
            audioOverlay = null
            // Writes the backing value directly, since 0 is already inside the clamped range.
            audioLevelValue = 0F
        }
    }

    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Events that can be observed on the [StateHandler].
     */
    @ImglyEvents
    object Event {
        /**
         * The class name that can be used as namespace.
         */
        private const val CLASS = "AudioOverlaySettings"

        /**
         * State reverted event.
         */
        const val STATE_REVERTED = "AudioOverlaySettings.STATE_REVERTED"
        /**
         * See [AudioOverlaySettings.audioOverlay]
         */
        const val AUDIO_OVERLAY_SOURCE = "AudioOverlaySettings.AUDIO_OVERLAY_SELECTED"

        /**
         * See [AudioOverlaySettings.startInNanoseconds]
         */
        const val START_TIME = "AudioOverlaySettings.START_TIME"

        /**
         * See [AudioOverlaySettings.audioLevel]
         */
        const val AUDIO_LEVEL = "AudioOverlaySettings.AUDIO_LEVEL"
    }

    companion object {
        /**
         * Creator that can be used to create this class.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<AudioOverlaySettings> {
            // Restores the settings through the parcel constructor, so fields are read back in the
            // base-class parcel order.
            override fun createFromParcel(source: Parcel): AudioOverlaySettings {
                return AudioOverlaySettings(source)
            }

            override fun newArray(size: Int): Array<AudioOverlaySettings?> {
                return arrayOfNulls(size)
            }
        }
    }
}
