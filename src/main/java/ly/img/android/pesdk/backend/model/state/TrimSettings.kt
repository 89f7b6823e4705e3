package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The trim window of the composition and its mute state.
 */
open class TrimSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Not reverted. Neither trim time dispatches an event when it changes.
     */
    var startTimeInNanoseconds: Long by value(0L, RevertStrategy.NONE)

    /**
     * -1 when the window runs to the end of the composition.
     */
    var endTimeInNanoseconds: Long by value(-1L, RevertStrategy.NONE)

    /**
     * Only a real change dispatches MUTE_STATE.
     */
    var isMuted: Boolean by value(false, RevertStrategy.NONE, Event.MUTE_STATE)

    @ImglyEvents
    object Event {
        const val MUTE_STATE = "TrimSettings.MUTE_STATE"
    }
}
