package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The transformation of the image.
 */
open class TransformSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel)
