/*
 * A width and height in pixels that can be parcelled, with ZERO as the empty size. Data-class
 * equality compares both values.
 */
package ly.img.android.pesdk.backend.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A size in pixels.
 */
data class ImageSize(val width: Int, val height: Int) : Parcelable {

    /**
     * Width is written before height, and createFromParcel reads them back in that order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(width)
        dest.writeInt(height)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val ZERO = ImageSize(0, 0)

        @JvmField
        val CREATOR = object : Parcelable.Creator<ImageSize> {
            // Kotlin evaluates arguments left to right, so the first readInt is the width.
            override fun createFromParcel(source: Parcel) = ImageSize(source.readInt(), source.readInt())
            override fun newArray(size: Int): Array<ImageSize?> = arrayOfNulls(size)
        }
    }
}
