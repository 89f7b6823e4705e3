/*
 * Checks the video thumbnail decoder against Robolectric's media shadows. Each test registers a
 * 3-second 320x240 video through TestMedia. It then registers a scaled frame for a path and time
 * with the metadata retriever shadow, before or after building a decoder. The assertions show that
 * a frame is taken at a sample size, and that a second decoder for the same source and time
 * returns the very same bitmap. They also show that a missing frame yields null and is not cached.
 */
package ly.img.android.pesdk

import android.graphics.Bitmap
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.VideoThumbnailDecoder
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ThumbnailTest {
    private fun video(path: String) = VideoSource.create(TestMedia.addVideo(path, 3_000_000))

    /**
     * Frames are keyed by data source, time in microseconds and scaled size, so the time in
     * milliseconds is multiplied by 1000.
     */
    private fun frame(path: String, timeInMillis: Long, width: Int, height: Int) = ShadowMediaMetadataRetriever.addScaledFrame(
        DataSource.toDataSource(path), timeInMillis * 1000, width, height, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    )

    private fun decoder(source: VideoSource, timeInMillis: Long) = VideoThumbnailDecoder(RuntimeEnvironment.getApplication(), source, timeInMillis)

    @Test
    fun theFrameAtItsTimeIsTakenAtTheSampleSizeAndCached() {
        val source = video("/media/thumbs.mp4")
        frame("/media/thumbs.mp4", 1500, 160, 120)
        val decoder = decoder(source, 1500)

        assertEquals(ImageSize(320, 240), decoder.size)
        // Asking for 100x80 from a 320x240 video gives the 160-wide frame, half the full width.
        val half = decoder.getBitmap(100, 80, false, null)!!
        assertEquals(160, half.width)
        assertSame(half, decoder(source, 1500).decodeAsBitmap(null, 2))
    }

    @Test
    fun aSliceIsCroppedAndAFailedFrameIsNotCached() {
        val source = video("/media/slices.mp4")
        val decoder = decoder(source, 500)
        assertNull(decoder.decodeAsBitmap(null, 1))

        frame("/media/slices.mp4", 500, 160, 120)
        // The 160x120 rect at sample size 2 comes back as 80x60.
        val slice = decoder.decodeAsBitmap(MultiRect.obtain(RectF(40f, 20f, 200f, 140f)), 2)!!
        assertEquals(80, slice.width)
        assertEquals(60, slice.height)
        assertEquals(160, decoder.decodeAsBitmap(null, 2)!!.width)

        frame("/media/slices.mp4", 700, 160, 120)
        assertEquals(64, (decoder(source, 700).getDrawable() as BitmapDrawable).bitmap.height)
    }
}
