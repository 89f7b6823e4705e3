/*
 * Robolectric tests of audio track assets, the audio cover decoder and audio overlay settings, all
 * run over one two-second audio track registered under one path. The shadow retriever and its
 * static cover map supply an embedded picture, and the init block registers a title, an artist and
 * a 200 by 100 PNG cover for that path. Each test then checks what the code reads from that track,
 * what survives a Parcel round trip, and how the fetch flags and reset change the results.
 */
package ly.img.android.pesdk

import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST
import android.media.MediaMetadataRetriever.METADATA_KEY_TITLE
import android.os.Parcel
import org.robolectric.RuntimeEnvironment
import ly.img.android.pesdk.backend.decoder.AudioCoverDecoder
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.AssetResolver
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * Robolectric's retriever shadow has no embedded picture: this one answers it.
 */
@Implements(MediaMetadataRetriever::class)
class CoverRetriever : ShadowMediaMetadataRetriever() {
    /**
     * Robolectric calls this in place of the real method; the cover is looked up by the data
     * source that the shadow keeps in its private field.
     */
    @Implementation
    protected fun getEmbeddedPicture(): ByteArray? = covers[ReflectionHelpers.getField(this, "dataSource")]

    companion object {
        /**
         * Keyed by data source, so a cover matches the path the retriever was given; the map is
         * static and so is shared by every test instance.
         */
        val covers = HashMap<DataSource, ByteArray>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CoverRetriever::class], qualifiers = "xhdpi")
class AssetTest {
    private val path = "/media/song.mp3"
    /**
     * The track is made long enough to last two seconds, which the duration checks below expect.
     */
    private val source = AudioSource.create(VideoSource.create(TestMedia.addAudio(path, TestMedia.constant(2 * 44100, 1))))

    init {
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_TITLE, "Song")
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "Band")
        // The cover is 200 wide and 100 high, so the checks can tell which side they read.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", it) }
        CoverRetriever.covers[DataSource.toDataSource(path)] = png.toByteArray()
    }

    @Test
    fun aTrackFetchesItsMetadataOnceAndKeepsIt() {
        val asset = AudioTrackAsset(source)
        assertEquals("Song", asset.fetchTitle())
        assertEquals("Band", asset.fetchArtist())
        assertEquals(200, asset.fetchCover()!!.width)
        assertEquals(2, asset.fetchDuration())

        // The title is changed after the first fetch, so the next line shows the asset kept what
        // it fetched once.
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_TITLE, "Other")
        assertEquals("Song", asset.fetchTitle())
        // setDataPosition(0) rewinds the parcel so the CREATOR reads from the start.
        val parcel = Parcel.obtain().apply { asset.writeToParcel(this, 0); setDataPosition(0) }
        val restored = AudioTrackAsset.CREATOR.createFromParcel(parcel)
        assertEquals(asset.id, restored.id)
        assertEquals("Band", restored.artist)
        assertEquals(2, restored.fetchDuration())
        assertEquals(200, restored.fetchCover()!!.width)
    }

    @Test
    fun theFetchFlagsTurnTheMetadataOff() {
        // These flags are global, so the finally block sets them back for the other tests.
        AudioTrackAsset.FETCH_ARTISTS_FROM_METADATA = false
        AudioTrackAsset.FETCH_THUMBNAIL_FROM_METADATA = false
        try {
            val resolver = object : AssetResolver<AudioTrackAsset> {}
            val asset = AudioTrackAsset.createTemporaryAsset(resolver, audioSource = source)
            assertEquals("", asset.fetchTitle())
            assertEquals("", asset.fetchArtist())
            // With the flags off, the asset gives empty strings, a duration of -1 and no cover.
            assertEquals(-1, asset.fetchDuration())
            assertNull(asset.fetchCover())
            assertTrue(asset.isTemporary)
            assertSame(resolver, asset.resolver)
        } finally {
            AudioTrackAsset.FETCH_ARTISTS_FROM_METADATA = true
            AudioTrackAsset.FETCH_THUMBNAIL_FROM_METADATA = true
        }
    }

    @Test
    fun theCoverDecoderGivesTheCoverAndADensityScaledDrawable() {
        val decoder = AudioCoverDecoder(RuntimeEnvironment.getApplication(), source)
        assertEquals(ImageSize(200, 100), decoder.size)
        // decodeAsBitmap with null and 4 still yields a bitmap 100 high, the cover's full height.
        assertEquals(100, decoder.decodeAsBitmap(null, 4)!!.height)
        // The drawable's width of 128, not the cover's 200, is the scaling the xhdpi qualifier in
        // the Config leads to.
        assertEquals(128, (decoder.getDrawable() as BitmapDrawable).bitmap.width)

        // No cover is registered for this path, so the size is zero and no bitmap is decoded.
        val silent = AudioSource.create(VideoSource.create(TestMedia.addAudio("/media/plain.mp3", ShortArray(2))))
        val noCover = AudioCoverDecoder(RuntimeEnvironment.getApplication(), silent)
        assertEquals(ImageSize.ZERO, noCover.size)
        assertNull(noCover.decodeAsBitmap(null, 1))
    }

    @Test
    fun theOverlayKeepsItsTrackStartAndClampedLevel() {
        val settingsList = VideoEditorSettingsList(false)
        val overlay = settingsList.getSettingsModel(AudioOverlaySettings::class.java)
        overlay.audioOverlay = AudioTrackAsset(source, title = "Mine")
        overlay.startInNanoseconds = 7
        // Levels outside -1 to 1 are clamped: 1.5 reads back as 1, and -3 reads back as -1.
        overlay.audioLevel = 1.5f
        assertEquals(1f, overlay.audioLevel)
        overlay.audioLevel = -3f
        assertEquals(-1f, overlay.audioLevel)
        // The duration is the track's full two seconds in nanoseconds, not shortened by the start
        // of 7.
        assertEquals(2_000_000_000L, overlay.getDurationInNanoseconds())
        // The settings list is expected to have recorded the level and source events after the
        // assignments above.
        assertTrue(settingsList.hasInitCall(AudioOverlaySettings.Event.AUDIO_LEVEL))
        assertTrue(settingsList.hasInitCall(AudioOverlaySettings.Event.AUDIO_OVERLAY_SOURCE))

        val parcel = Parcel.obtain().apply { overlay.writeToParcel(this, 0); setDataPosition(0) }
        val restored = AudioOverlaySettings.CREATOR.createFromParcel(parcel)
        assertEquals("Mine", restored.audioOverlay!!.title)
        assertEquals(7L, restored.startInNanoseconds)
        // The parcel carries the clamped level of -1, not the -3 that was set.
        assertEquals(-1f, restored.audioLevel)

        // reset clears the track, which drops the duration to 0, and sets the level to 0 rather
        // than keeping its last value.
        overlay.reset()
        assertNull(overlay.audioOverlay)
        assertEquals(0L, overlay.getDurationInNanoseconds())
        assertEquals(0f, overlay.audioLevel)
    }
}
