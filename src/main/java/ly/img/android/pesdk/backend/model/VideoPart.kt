/*
 * Holds a video source together with trim start and end values in nanoseconds, and can travel
 * through an Android Parcel. It can be built from a VideoSource, from a Uri via
 * VideoSource.create, or from a Parcel. The Parcel constructor and writeToParcel share one field
 * order: source, trim start, trim end.
 */
package ly.img.android.pesdk.backend.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.VideoSource

open class VideoPart @JvmOverloads constructor(override var videoSource: VideoSource,
                                               override var trimStartInNanoseconds: Long = 0L,
                                               override var trimEndInNanoseconds: Long = -1L) : Parcelable, IVideoPart {

    @JvmOverloads
    constructor(uri: Uri,
                trimStartInNanoseconds: Long = 0L,
                trimEndInNanoseconds: Long = -1L) : this(VideoSource.create(uri),
            trimStartInNanoseconds,
            trimEndInNanoseconds)

    /**
     * Reads fields in the order writeToParcel writes them; the !! throws if the parcel holds a
     * null source.
     */
    constructor(parcel: Parcel) : this(
            parcel.readParcelable<VideoSource>(VideoSource::class.java.classLoader)!!,
            parcel.readLong(),
            parcel.readLong()
    )

    /**
     * Changing this order breaks the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(videoSource, flags)
        dest.writeLong(trimStartInNanoseconds)
        dest.writeLong(trimEndInNanoseconds)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VideoPart> = object : Parcelable.Creator<VideoPart> {
            override fun createFromParcel(source: Parcel): VideoPart = VideoPart(source)
            override fun newArray(size: Int): Array<VideoPart?> = arrayOfNulls(size)
        }
    }
}
