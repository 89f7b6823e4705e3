package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Parcel
import android.os.Parcelable

/**
 * The audio of a media. Two sources are equal when they name the same media.
 */
class AudioSource private constructor(val videoSource: VideoSource) : Parcelable {

    /**
     * Each field is null when the media lacks it or reading failed.
     */
    class Metadata(val title: String?, val artist: String?, val cover: Bitmap?)

    class FormatInfo(val durationInNanoseconds: Long) {
        /**
         * Truncates toward zero: 2.9 s gives 2.
         */
        val durationInSeconds: Int
            get() = (durationInNanoseconds / 1_000_000_000L).toInt()
    }

    /**
     * Title, artist and the embedded picture, read from the media's metadata.
     */
    fun fetchMetadata(): Metadata {
        val retriever = MediaMetadataRetriever()
        // Any failure, an unreadable source included, gives all-null metadata instead of throwing.
        return try {
            retriever.setDataSource(videoSource.dataSource)
            Metadata(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.embeddedPicture?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            )
        } catch (e: Exception) {
            Metadata(null, null, null)
        } finally {
            // Runs on both paths, so the retriever never keeps the media open.
            retriever.release()
        }
    }

    /**
     * The format of the audio track, or null where there is none.
     */
    fun fetchFormatInfo(): FormatInfo? = videoSource.withTrack("audio/") {
        // KEY_DURATION is in microseconds: 2_000_000 µs × 1000 gives 2_000_000_000 ns.
        FormatInfo(it.getLong(MediaFormat.KEY_DURATION) * 1000)
    }

    /**
     * Equality and hash both go by the VideoSource, that is by the uri.
     */
    override fun equals(other: Any?) = other is AudioSource && videoSource == other.videoSource

    override fun hashCode() = videoSource.hashCode()

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeParcelable(videoSource, flags)

    override fun describeContents() = 0

    companion object {
        /**
         * The audio of the media of [videoSource].
         */
        @JvmStatic
        fun create(videoSource: VideoSource) = AudioSource(videoSource)

        @JvmField
        val CREATOR = object : Parcelable.Creator<AudioSource> {
            // A parcel written by writeToParcel always holds a source, hence the non-null
            // assertion.
            override fun createFromParcel(source: Parcel) = AudioSource(source.readParcelable(VideoSource::class.java.classLoader)!!)
            override fun newArray(size: Int): Array<AudioSource?> = arrayOfNulls(size)
        }
    }
}
