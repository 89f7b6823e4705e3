/*
 * Runs the host app's side of a video edit under Robolectric and prints what the library returns.
 * It registers a 3 s video and a 2 s song as fake media, then points the load settings at the
 * video and the audio overlay at the song. From that one settings list it reads the composition,
 * mixes one second of audio, renders a preview frame, and steps through every export frame. The
 * settings list is the state that all of these steps share.
 */
package ly.img.android.pesdk

import android.graphics.RectF
import android.media.MediaMetadataRetriever.METADATA_KEY_TITLE
import ly.img.android.pesdk.TestMedia.settle
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.sound.AudioCompositionPCMData
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Does the host app's part once and prints what the library gives back. Run with
 * `mvn -q -Pexample test`; Robolectric is the Android host and its media shadows the device.
 */
@RunWith(RobolectricTestRunner::class)
class VideoEditorExample {

    /** Stereo frames of a sine tone. */
    private fun tone(seconds: Int, frequency: Double, amplitude: Double) = ShortArray(2 * seconds * TestMedia.SAMPLE_RATE) {
        (amplitude * sin(2 * PI * frequency * (it / 2) / TestMedia.SAMPLE_RATE)).toInt().toShort()
    }

    /**
     * Each step reads the state that the steps before it left, so the order of the blocks matters.
     */
    @Test
    fun run() {
        // The device: a 3 s video at 30 fps with a 440 Hz sound track, and a 2 s song.
        val videoUri = TestMedia.addVideo("/sdcard/holiday.mp4", 3_000_000, 30, tone(3, 440.0, 8000.0))
        // The song is 2 s long, so it is shorter than the 3 s video.
        val musicUri = TestMedia.addAudio("/sdcard/song.mp3", tone(2, 660.0, 8000.0))
        // This title is what fetchTitle prints below.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/song.mp3", METADATA_KEY_TITLE, "Summer Song")

        // The overlay reads its audio through a VideoSource built from the song's uri.
        val track = AudioTrackAsset(AudioSource.create(VideoSource.create(musicUri)))
        val settingsList = VideoEditorSettingsList(false)
            .configure<LoadSettings> { source = videoUri }
            .configure<AudioOverlaySettings> {
                audioOverlay = track
                audioLevel = 0f
            }
        // New sources are read on the worker thread, so the composition is printed only after
        // settle.
        val composition = settingsList.getStateModel(VideoCompositionSettings::class.java)
        settingsList.settle()
        println("composition: ${composition.videos.size} part(s), ${composition.durationInNano / 1e9} s")
        println("track: \"${track.fetchTitle()}\", ${track.fetchDuration()} s")

        // One second of interleaved stereo holds two shorts per frame.
        val second = ShortArray(2 * TestMedia.SAMPLE_RATE)
        // The reader is released right after its single read, and only the returned index is kept.
        val next = AudioCompositionPCMData(settingsList).run { readData(second, 0, TestMedia.SAMPLE_RATE, 2).also { release() } }
        // This is the root of the mean square. As an example, a lone tone of amplitude 8000 gives
        // 8000/√2, about 5657.
        val rms = sqrt(second.sumOf { it.toDouble() * it } / second.size)
        println("mixed 1 s of audio: next index $next, RMS level %.0f".format(rms))

        val operation = RoxVideoCompositionOperation().apply {
            stateHandler = settingsList
            isHeadlessRendered = true
            glSetup()
        }
        val videoState = settingsList.getStateModel(VideoState::class.java)
        // The preview time is 1.25 s into the 3 s composition.
        videoState.previewPlayTimeInNano = 1_250_000_000
        val preview = operation.doOperation(Requested(640, 480, RectF(0f, 0f, 320f, 240f), true))
        // doOperation may return null, so the size is read with safe calls.
        println("preview frame: ${preview?.width}x${preview?.height} at ${videoState.resultFramePresentationTimeInNano} ns")

        // Export mode stays on for the whole frame loop and is switched off after it.
        settingsList.getStateModel(EditorSaveState::class.java).isInExportMode = true
        var frames = 0
        do {
            // A frame is requested before each render, and the loop ends once the video state
            // reports no next frame.
            settingsList.dispatchEvent(VideoState.Event.REQUEST_NEXT_FRAME)
            operation.doOperation(Requested(320, 240, RectF(0f, 0f, 320f, 240f), false))
            // Because frames is incremented before the test, it counts from 1. Only frames 1 to 3
            // and the last frame are printed.
            if (++frames <= 3 || !videoState.hasNextFrame) {
                println("export frame $frames at ${videoState.resultFramePresentationTimeInNano} ns, hasNextFrame ${videoState.hasNextFrame}")
            }
        } while (videoState.hasNextFrame)
        settingsList.getStateModel(EditorSaveState::class.java).isInExportMode = false
        // The operation is released only after export mode has been switched off.
        operation.onRelease()
    }
}
