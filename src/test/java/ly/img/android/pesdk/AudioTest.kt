/*
 * Checks the editor's audio path under Robolectric, using media registered in TestMedia.
 * AudioCompositionPCMData mixes the composition's video audio with the overlay from
 * AudioOverlaySettings. PCMAudioData converts one decoded source to a requested rate and channel
 * count. AudioSourcePlayer pulls PCM on its own decoder thread. The shared settingsList holds a
 * one-second video whose audio is 1000 throughout, plus an overlay entered at 0.5 s, and every
 * test reads through it after settle(). Private fields are reached by reflection to watch the part
 * cache and the player thread.
 */
package ly.img.android.pesdk

import ly.img.android.pesdk.TestMedia.settle
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.sound.AudioCompositionPCMData
import ly.img.android.pesdk.backend.decoder.sound.AudioSourcePlayer
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.SingletonReference
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    /**
     * Sample rate of the test media, so one second is this many frames and a frame index is
     * seconds times rate.
     */
    private val rate = TestMedia.SAMPLE_RATE
    /** One second of music: 100 in its first half, 300 in its second. */
    private val overlayUri = TestMedia.addAudio("/media/music.mp3", ShortArray(2 * rate) { if (it < rate) 100 else 300 })
    private val settingsList = VideoEditorSettingsList(false).configure<LoadSettings> {
        // The video lasts 1_000_000 µs, one second, and its audio is the constant 1000, which is
        // the part's share in every mixed sum below.
        source = TestMedia.addVideo("/media/a.mp4", 1_000_000, audio = TestMedia.constant(rate, 1000))
    }.configure<AudioOverlaySettings> {
        audioOverlay = AudioTrackAsset(AudioSource.create(VideoSource.create(overlayUri)))
        // The overlay is entered 0.5 s in, so at index 0 it gives 300 from its second half and
        // runs out half a second later.
        startInNanoseconds = 500_000_000
    }.also {
        // The composition model is requested before settle(), so it exists when the load is
        // settled; CompositionTest.load uses the same order.
        it.getStateModel(VideoCompositionSettings::class.java)
        it.settle()
    }

    /** Reads 4 stereo frames at [index] with the overlay at [level]. */
    private fun AudioCompositionPCMData.read(index: Long, level: Float): ShortArray {
        // The level is set on the shared settings before each read, so the next mix uses it.
        settingsList.getStateModel(AudioOverlaySettings::class.java).audioLevel = level
        val buffer = ShortArray(8)
        // readData returns the index after the last frame read, so four frames from index give
        // index + 4.
        assertEquals(index + 4, readData(buffer, index, rate, 2))
        return buffer
    }

    @Test
    fun partsAndOverlayAreMixedAtTheOverlayLevel() {
        val pcm = AudioCompositionPCMData(settingsList)
        // Before anything is read the buffer fill rate is 0; after the reads below it is 1.
        assertEquals(0f, pcm.getBufferFillRate(rate.toLong(), 0, rate))

        // Worked mix at index 0, with the part at 1000 and the overlay at 300: level -1 leaves
        // only the part (1000), and 0 adds both (1300). Level 0.5 halves the part and keeps the
        // overlay whole (500 + 300 = 800), and level 1 leaves only the overlay (300).
        assertArrayEquals(ShortArray(8) { 1000 }, pcm.read(0, -1f))
        assertArrayEquals(ShortArray(8) { 1300 }, pcm.read(0, 0f))
        assertArrayEquals(ShortArray(8) { 800 }, pcm.read(0, 0.5f))
        assertArrayEquals(ShortArray(8) { 300 }, pcm.read(0, 1f))
        // At 0.75 s the overlay is past its end, so only the part's 1000 is left; at 3 s both have
        // ended and the frames are silent.
        assertArrayEquals(ShortArray(8) { 1000 }, pcm.read(rate * 3L / 4, 0f))
        assertArrayEquals(ShortArray(8), pcm.read(3L * rate, 0f))
        assertEquals(1f, pcm.getBufferFillRate(0, 0, rate))
        // A trim start of 0.5 s moves the overlay by as much, also where only the overlay is heard.
        settingsList.getStateModel(TrimSettings::class.java).startTimeInNanoseconds = 500_000_000
        assertArrayEquals(ShortArray(8) { 100 }, pcm.read(0, 1f))
        pcm.release()
    }

    @Test
    fun decodedAudioIsConvertedToTheAskedRateAndChannels() {
        // Interleaved stereo: the left sample of frame n is n, and every right sample is -7.
        val uri = TestMedia.addAudio("/media/stereo.mp3", ShortArray(2 * rate) { if (it % 2 == 0) (it / 2).toShort() else -7 })
        val pcm = PCMAudioData(AudioSource.create(VideoSource.create(uri)))
        val mono = ShortArray(4)

        // At half the source rate, output frame 10 is source frame 20, so four frames give the
        // left values 20 to 26 and the returned index is 14. Each mono value matches the left
        // sample, not a mix with the right's -7.
        assertEquals(14L, pcm.readData(mono, 10, rate / 2, 1))
        assertArrayEquals(shortArrayOf(20, 22, 24, 26), mono)
        val stereo = ShortArray(4)
        // Index -1 lies before the source start and reads as silence, so the buffer holds a zero
        // frame and then frame 0 as 0 and -7.
        pcm.readData(stereo, -1, rate, 2)
        assertArrayEquals(shortArrayOf(0, 0, 0, -7), stereo)
    }

    @Test
    fun removingAVideoClearsThePartCache() {
        val pcm = AudioCompositionPCMData(settingsList)
        // pcmCaches is private, so it is read by reflection; the live map is kept to watch its
        // size change.
        val caches = pcm.javaClass.getDeclaredField("pcmCaches").apply { isAccessible = true }.get(pcm) as Map<*, *>
        pcm.read(0, 0f)
        // One read with one part fills exactly one cache entry.
        val cached = caches.values.single() as PCMAudioData

        val composition = settingsList.getStateModel(VideoCompositionSettings::class.java)
        // Removing the only part must empty the cache map.
        composition.removeCompositionPart(composition.videos.single())
        assertEquals(0, caches.size)
        // The dropped decoder is released, so it holds no audio any more.
        assertArrayEquals(ShortArray(8), ShortArray(8).also { cached.readData(it, 0, rate, 2) })
    }

    @Test
    fun thePlayerFollowsThePreviewTimeAndTheEditor() {
        // Start index of every readData call. It is guarded because the player's thread writes it
        // while the test thread counts.
        val reads = ArrayList<Long>()
        val data = object : AudioCompositionPCMData(settingsList) {
            override fun readData(buffer: ShortArray, startIndex: Long, destinationSampleRate: Int, destinationOutputChannelCount: Int): Long {
                synchronized(reads) { reads.add(startIndex) }
                return super.readData(buffer, startIndex, destinationSampleRate, destinationOutputChannelCount)
            }
        }
        // The video is marked ready and the preview is put at 0.5 s, so the first read starts at
        // half of AudioSourcePlayer.SAMPLE_RATE.
        val videoState = settingsList.getStateModel(VideoState::class.java).apply {
            notifyVideoIsReadyToPlay()
            previewPlayTimeInNano = 500_000_000
        }
        val player = AudioSourcePlayer(settingsList, data, usePreviewTime = true, listenToGlobalMuteState = true)
        // Counts the reads made while the test thread sleeps for the given time.
        fun readsWithin(millis: Long): Int {
            val before = synchronized(reads) { reads.size }
            Thread.sleep(millis)
            return synchronized(reads) { reads.size } - before
        }

        player.play()
        // The decoder thread is taken from the player's private field so its state can be checked.
        val thread = ReflectionHelpers.getField<SingletonReference<Thread>>(player, "decoderThread").value
        /** A player that should not play reads nothing, and its thread sleeps instead of spinning. */
        fun assertSleeps() {
            Thread.sleep(100)
            assertEquals(0, readsWithin(300))
            val state = thread.state
            assertTrue("$state", state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING)
        }
        // The first start loads the audio classes into the sandbox, which takes a while.
        for (wait in 1..50) if (readsWithin(100) > 0) break
        assertEquals(AudioSourcePlayer.SAMPLE_RATE / 2L, synchronized(reads) { reads.first() })
        // Pausing the editor stops the reads, and resuming brings them back.
        settingsList.dispatchEvent("EditorShowState.PAUSE")
        assertSleeps()
        settingsList.dispatchEvent("EditorShowState.RESUME")
        assertTrue(readsWithin(300) > 0)
        // Muting the trim settings also silences this player, which listens to the global mute.
        settingsList.getStateModel(TrimSettings::class.java).isMuted = true
        assertSleeps()
        // A player not bound to the global mute plays while the editor is muted.
        AudioSourcePlayer(settingsList, data, usePreviewTime = true).play()
        assertTrue(readsWithin(300) > 0)
        // Shutdown stops the first player, ends its decoder thread within two seconds and leaves
        // the video state not playing.
        settingsList.dispatchEvent("EditorShowState.SHUTDOWN")
        assertTrue(player.isStopped)
        thread.join(2000)
        assertFalse(thread.isAlive)
        assertTrue(videoState.isPlaying.not())
    }
}
