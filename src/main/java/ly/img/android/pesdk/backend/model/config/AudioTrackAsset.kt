/*
 * Models an audio track asset that holds an AudioSource plus optional title, artist, duration and
 * cover, and can be written to and rebuilt from a Parcel. Each fetch method returns the stored
 * value when it counts as known, and otherwise reads the audio source's metadata or format info
 * and hands the result to setField with the matching property. Two companion flags gate these
 * lookups: one for the cover, the other for title, artist and duration.
 */
package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import androidx.annotation.WorkerThread
import java.util.UUID
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.AssetResolver
import ly.img.android.pesdk.kotlin_extension.setField

@Keep
class AudioTrackAsset : AbstractAsset {

    override val configType: Class<AudioTrackAsset> = AudioTrackAsset::class.java
    val audioSource: AudioSource

    var title: String? = null
    var artist: String? = null
    /**
     * -1 marks an unknown duration; fetchDuration treats any value up to zero as unknown.
     */
    private var durationInSeconds: Int = -1

    private var cover: ImageSource? = null

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AudioTrackAsset> = object : Parcelable.Creator<AudioTrackAsset> {
            override fun createFromParcel(source: Parcel): AudioTrackAsset {
                return AudioTrackAsset(source)
            }

            override fun newArray(size: Int): Array<AudioTrackAsset?> = arrayOfNulls(size)
        }

        /**
         * Shared by every instance; it gates the title, artist and duration lookups, not only the
         * artist lookup.
         */
        @JvmField
        var FETCH_ARTISTS_FROM_METADATA = true

        @JvmField
        var FETCH_THUMBNAIL_FROM_METADATA = true

        @JvmStatic
        fun createTemporaryAsset(
            resolver: AssetResolver<AudioTrackAsset>? = null,
            audioSource: AudioSource,
            title: String? = null,
            artist: String? = null,
            durationInSeconds: Int = -1,
            cover: ImageSource? = null
        ): AudioTrackAsset {
            // Without an id, a random UUID suffix keeps each temporary asset's id distinct.
            return createTemporaryAsset(resolver, "imgly_audio_unknown_${UUID.randomUUID()}", audioSource, title, artist, durationInSeconds, cover)
        }

        @JvmStatic
        fun createTemporaryAsset(
            resolver: AssetResolver<AudioTrackAsset>? = null,
            id: String,
            audioSource: AudioSource,
            title: String? = null,
            artist: String? = null,
            durationInSeconds: Int = -1,
            cover: ImageSource? = null
        ): AudioTrackAsset {
            // The asset is built first and then flagged as temporary, with the resolver passed
            // through even when it is null.
            return AudioTrackAsset(
                id,
                audioSource,
                title,
                artist,
                durationInSeconds,
                cover
            ).also { it.flagAsTemporary(resolver) }
        }
    }

    @Suppress("unused")
    @JvmOverloads
    constructor(
        audioSource: AudioSource,
        title: String? = null,
        artist: String? = null,
        durationInSeconds: Int = -1,
        cover: ImageSource? = null
    ) : this("imgly_audio_unknown_${UUID.randomUUID()}", audioSource, title, artist, durationInSeconds, cover)

    @JvmOverloads
    constructor(
        id: String,
        audioSource: AudioSource,
        title: String? = null,
        artist: String? = null,
        durationInSeconds: Int = -1,
        cover: ImageSource? = null
    ) : super(id) {
        this.audioSource = audioSource
        this.title = title
        this.artist = artist
        this.durationInSeconds = durationInSeconds
        this.cover = cover
    }

    /**
     * Fields are read in the same order writeToParcel writes them, after the superclass part; a
     * null audio source in the parcel throws here.
     */
    constructor(parcel: Parcel) : super(parcel) {
        this.audioSource = parcel.readParcelable(AudioSource::class.java.classLoader)!!
        this.title = parcel.readString()
        this.artist = parcel.readString()
        this.durationInSeconds = parcel.readInt()
        this.cover = parcel.readParcelable(ImageSource::class.java.classLoader)
    }

    @WorkerThread
    fun fetchCoverImageSource(): ImageSource? {
        // The fetched result is cached in the cover field, also when it is null.
        return this.cover ?: if (FETCH_THUMBNAIL_FROM_METADATA) {
            // The metadata cover only decides whether there is a cover. The ImageSource itself is
            // created from the audio source, so a track whose metadata has no cover yields null.
            audioSource.fetchMetadata().cover?.let { ImageSource.create(audioSource) }.setField(this::cover)
        } else {
            null
        }
    }

    @WorkerThread
    fun fetchCover() = fetchCoverImageSource()?.bitmap

    @WorkerThread
    fun fetchTitle(): String = title ?: (if (FETCH_ARTISTS_FROM_METADATA) {
        // A null metadata title, or the disabled flag, ends up as "" through orEmpty.
        audioSource.fetchMetadata().title.setField(this::title)
    } else {
        ""
    }).orEmpty()

    @WorkerThread
    fun fetchArtist(): String = this.artist ?: (if (FETCH_ARTISTS_FROM_METADATA) {
        audioSource.fetchMetadata().artist.setField(this::artist)
    } else {
        ""
    }).orEmpty()

    /**
     * A stored duration is used only when positive. For a stored 0 with the flag on and no format
     * info, -1 is passed to setField and returned.
     */
    fun fetchDuration(): Int = (if (durationInSeconds > 0) {
        durationInSeconds
    } else {
        null
    })
        ?: if (FETCH_ARTISTS_FROM_METADATA) {
            (audioSource.fetchFormatInfo()?.durationInSeconds ?: -1).setField(this::durationInSeconds)
        } else {
            -1
        }


    //<editor-fold desc="Parcelable">
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The superclass is written first to match the Parcel constructor's read order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(audioSource, flags)
        dest.writeString(this.title)
        dest.writeString(this.artist)
        dest.writeInt(this.durationInSeconds)
        dest.writeParcelable(this.cover, flags)
    }
    //</editor-fold>
}
