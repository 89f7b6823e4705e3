/*
 * Holds the URI of the media to load; assigning a different URI dispatches LoadSettings.SOURCE,
 * which LoadState handles by reading that media.
 */
package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Parcel
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The media the editor loads.
 */
open class LoadSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    var source: Uri? by value(null, RevertStrategy.NONE, Event.SOURCE)

    @ImglyEvents
    object Event {
        const val SOURCE = "LoadSettings.SOURCE"
    }
}
