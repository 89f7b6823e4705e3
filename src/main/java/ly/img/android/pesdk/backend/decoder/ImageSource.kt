/*
 * Gives the embedded cover picture of an AudioSource as a Bitmap. It is parcelled as just that
 * audio source, so an unparcelled copy reads the same media.
 */
package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

/**
 * An image: the cover of an audio source.
 */
class ImageSource private constructor(private val audioSource: AudioSource) : Parcelable {

    /**
     * The metadata is read again on every access. The value is null when the media has no picture
     * or can't be read.
     */
    val bitmap: Bitmap?
        get() = audioSource.fetchMetadata().cover

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeParcelable(audioSource, flags)

    override fun describeContents() = 0

    companion object {
        /**
         * The cover image of [audioSource].
         */
        @JvmStatic
        fun create(audioSource: AudioSource) = ImageSource(audioSource)

        @JvmField
        val CREATOR = object : Parcelable.Creator<ImageSource> {
            // Reads back the single parcelable that writeToParcel wrote.
            override fun createFromParcel(source: Parcel) = ImageSource(source.readParcelable(AudioSource::class.java.classLoader)!!)
            override fun newArray(size: Int): Array<ImageSource?> = arrayOfNulls(size)
        }
    }
}
