package ly.img.android.pesdk.backend.decoder

import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.ImageSize
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * A video given by its uri. Two sources are equal when they name the same media.
 */
class VideoSource private constructor(val sourceAsUri: Uri) : Parcelable {

    enum class SOURCE_TYPE {
        EMPTY,
        URI
    }

    class FormatInfo(val durationInNano: Long, val frameRate: Double?, val size: ImageSize, val rotation: Int)

    /**
     * An empty uri string makes the source EMPTY, which withTrack answers with null without
     * reading.
     */
    val sourceType = if (sourceAsUri.toString().isEmpty()) SOURCE_TYPE.EMPTY else SOURCE_TYPE.URI

    /**
     * The path the media framework reads: a file uri by its path.
     */
    internal val dataSource: String
        get() = if (sourceAsUri.scheme == null || sourceAsUri.scheme == "file") sourceAsUri.path.orEmpty() else sourceAsUri.toString()

    /**
     * Lazy, so the media is read at most once; a failed read is kept as null too. The duration is
     * converted from microseconds to nanoseconds; a missing frame rate gives null and a missing
     * rotation gives 0.
     */
    private val formatInfo by lazy {
        withTrack("video/") { format ->
            FormatInfo(
                durationInNano = format.getLong(MediaFormat.KEY_DURATION) * 1000,
                frameRate = format.getNumber(MediaFormat.KEY_FRAME_RATE)?.toDouble(),
                size = ImageSize(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT)),
                rotation = format.getInteger(MediaFormat.KEY_ROTATION, 0)
            )
        }
    }

    /**
     * The format of the video track, or null when the media can't be read.
     */
    fun fetchFormatInfo(): FormatInfo? = formatInfo

    /**
     * Reads this media with [extractor] and selects its first track whose mime type starts with
     * [mimePrefix]; throws when there is none.
     *
     * @return the index of that track.
     */
    internal fun selectTrack(extractor: MediaExtractor, mimePrefix: String): Int {
        extractor.setDataSource(dataSource)
        // first throws NoSuchElementException when no track matches.
        return (0 until extractor.trackCount).first {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME).orEmpty().startsWith(mimePrefix)
        }.also { extractor.selectTrack(it) }
    }

    /**
     * Runs [block] with the format of the first track whose mime type starts with [mimePrefix];
     * null when there is none or the media can't be read.
     */
    internal fun <T> withTrack(mimePrefix: String, block: (MediaFormat) -> T): T? {
        if (sourceType == SOURCE_TYPE.EMPTY) return null
        val extractor = MediaExtractor()
        return try {
            // Any exception, a missing track included, gives null.
            block(extractor.getTrackFormat(selectTrack(extractor, mimePrefix)))
        } catch (e: Exception) {
            null
        } finally {
            // Released on every path, the failing ones included.
            extractor.release()
        }
    }

    override fun equals(other: Any?) = other is VideoSource && sourceAsUri == other.sourceAsUri

    override fun hashCode() = sourceAsUri.hashCode()

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeParcelable(sourceAsUri, flags)

    override fun describeContents() = 0

    companion object {
        @JvmStatic
        fun create(uri: Uri) = VideoSource(uri)

        /**
         * Rounds to the nearest frame: 1.25 s at 30 fps is 37.5 frames, giving 38.
         */
        @JvmStatic
        fun durationInNanoToFrame(durationInNano: Long, frameRate: Double): Int = (durationInNano * frameRate / 1_000_000_000.0).roundToInt()

        /**
         * Example: 38 frames at 30 fps give 1_266_666_667 ns, so snapping 1.25 s lands there.
         */
        @JvmStatic
        fun framesDurationInNano(frames: Int, frameRate: Double): Long = (frames * 1_000_000_000.0 / frameRate).roundToLong()

        /**
         * This duration on the grid of frames of [frameRate].
         */
        @JvmStatic
        fun Long.durationSnapToFrame(frameRate: Double): Long = framesDurationInNano(durationInNanoToFrame(this, frameRate), frameRate)

        @JvmField
        val CREATOR = object : Parcelable.Creator<VideoSource> {
            override fun createFromParcel(source: Parcel) = VideoSource(source.readParcelable(Uri::class.java.classLoader)!!)
            override fun newArray(size: Int): Array<VideoSource?> = arrayOfNulls(size)
        }
    }
}
