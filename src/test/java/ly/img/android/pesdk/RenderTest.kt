/*
 * Drives RoxVideoCompositionOperation against a three-second test video. It checks preview and
 * export frame choice, the audio player kept in step with VideoState, and the providers that reach
 * state models. The operation is set up in a fixed order: the composition model is created, the
 * list is settled, stateHandler is assigned and glSetup runs. Only after that does render call
 * doOperation. Result frame times step by about 33.3 ms, 30 to a second.
 */
package ly.img.android.pesdk

import android.graphics.RectF
import android.opengl.GLES20
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.TestMedia.settle
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.sound.AudioSourcePlayer
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.operator.rox.*
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.operator.rox.saver.*
import ly.img.android.pesdk.utils.SingletonReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RenderTest {
    private val settingsList = VideoEditorSettingsList(false).configure<LoadSettings> {
        // 3_000_000 µs of video, three seconds, with constant audio from TestMedia.constant.
        source = TestMedia.addVideo("/media/a.mp4", 3_000_000, audio = TestMedia.constant(100, 1))
    }
    private val videoState = settingsList.getStateModel(VideoState::class.java)
    private val operation = RoxVideoCompositionOperation().also {
        settingsList.getStateModel(VideoCompositionSettings::class.java)
        settingsList.settle()
        // The handler is assigned after settle() and before glSetup(), which runs before any
        // doOperation call.
        it.stateHandler = settingsList
        it.glSetup()
    }
    /**
     * Asks for a 64x48 result of the full 320x240 source area; preview picks the preview path or
     * the export path.
     */
    private fun render(preview: Boolean): GlTexture? = operation.doOperation(Requested(64, 48, RectF(0f, 0f, 320f, 240f), preview))

    @Test
    fun aPreviewFrameIsTheFrameAtThePreviewTimeInTheTrimWindow() {
        settingsList.getStateModel(TrimSettings::class.java).startTimeInNanoseconds = 500_000_000
        // The preview time of 1.51 s less the 0.5 s trim start is 1.01 s, and the frame reported
        // is the one at 1.0 s, 30 steps of 33.3 ms.
        videoState.previewPlayTimeInNano = 1_510_000_000

        val result = render(true)
        assertEquals(64, result!!.width)
        assertEquals(48, result.height)
        assertEquals(1_000_000_000L, videoState.resultFramePresentationTimeInNano)
        // The first render still marks the video not ready, and a second render clears the flag.
        assertTrue(videoState.videoNotReady)
        render(true)
        assertFalse(videoState.videoNotReady)
    }

    @Test
    fun anExportStepsOneFrameARequestUntilTheEnd() {
        render(true)
        // In export mode, each REQUEST_NEXT_FRAME followed by one render advances one frame. The
        // cap of 200 ends the loop if hasNextFrame never turns false.
        settingsList.getStateModel(EditorSaveState::class.java).isInExportMode = true
        val times = ArrayList<Long>()
        while (times.size < 200) {
            settingsList.dispatchEvent(VideoState.Event.REQUEST_NEXT_FRAME)
            assertNotNull(render(false))
            times.add(videoState.resultFramePresentationTimeInNano)
            if (!videoState.hasNextFrame) break
            if (times.size == 10) {
                // The GL context is lost and set up again: the export resumes at its frame.
                operation.onRelease()
                operation.glSetup()
            }
        }

        // Frames from 0 to 3 s at 30 a second give 91 times. The frame repeated after the GL
        // reset, where times[9] equals times[10], makes 92.
        assertEquals(92, times.size)
        // Times are rounded to whole nanoseconds, 33_333_333 then 66_666_667.
        assertEquals(listOf(0L, 33_333_333L, 66_666_667L, 100_000_000L), times.take(4))
        assertEquals(times[9], times[10])
        assertEquals(3_000_000_000L, times.last())
        settingsList.getStateModel(EditorSaveState::class.java).isInExportMode = false
        // After leaving export mode and waiting 1.2 s, hasNextFrame is true again.
        Thread.sleep(1200)
        assertTrue(videoState.hasNextFrame)
        // A preview time of 3.5 s is past the 3 s video, and the next request then gives no
        // texture.
        videoState.previewPlayTimeInNano = 3_500_000_000
        settingsList.dispatchEvent(VideoState.Event.REQUEST_NEXT_FRAME)
        assertNull(operation.doOperation(Requested(1, 1, RectF(), false)))
    }

    @Test
    fun theAudioPlayerFollowsTheVideoState() {
        // The private audioSourcePlayer reference is read by reflection, and glSetup has already
        // filled it.
        val player = ReflectionHelpers.getField<SingletonReference<AudioSourcePlayer>>(operation, "audioSourcePlayer")
        assertTrue(player.exists())
        // The player follows isPlaying: seek mode pauses it without stopping it, and leaving play
        // stops it.
        videoState.isPlaying = true
        assertTrue(player.value.isPlaying)
        videoState.inSeekMode = true
        assertFalse(player.value.isPlaying)
        assertFalse(player.value.isStopped)
        videoState.inSeekMode = false
        videoState.isPlaying = false
        assertTrue(player.value.isStopped)

        // onRelease drops the player reference.
        operation.onRelease()
        assertFalse(player.exists())
    }

    @Test
    fun aReorderMovesThePreviewBackToTheStart() {
        render(true)
        videoState.previewPlayTimeInNano = 2_000_000_000
        val composition = settingsList.getStateModel(VideoCompositionSettings::class.java)
        // Moving the single part to index 0 still counts as a reorder, and once settled it resets
        // the preview time to 0.
        composition.moveCompositionParts(composition.videos.single(), 0)
        settingsList.settle()

        assertEquals(0L, videoState.previewPlayTimeInNano)
    }

    @Test
    fun providersResolveTheirModels() {
        // Each provider and resolver is paired with the state model class it must return.
        val models = mapOf(
            RoxVideoStateObservableProvider(operation) to VideoState::class.java,
            RoxLoadStateObservableProvider(operation) to LoadState::class.java,
            RoxSaveSettingsObservableProvider(operation) to VideoEditorSaveSettings::class.java,
            RoxEditorSaveStateObservableProvider(operation) to EditorSaveState::class.java,
            RoxEditorShowStateObservableProvider(operation) to EditorShowState::class.java,
            RoxTrimSettingsObservableProvider(operation) to TrimSettings::class.java,
            RoxVideoCompositionSettingsObservableProvider(operation) to VideoCompositionSettings::class.java,
            RoxSaverVideoResolveEditorSaveState(operation) to EditorSaveState::class.java,
            RoxSaverVideoResolveEditorShowState(operation) to EditorShowState::class.java,
            RoxSaverVideoResolveLoadSettings(operation) to LoadSettings::class.java,
            RoxSaverVideoResolveLoadState(operation) to LoadState::class.java,
            RoxSaverVideoResolveProgressState(operation) to ProgressState::class.java,
            RoxSaverVideoResolveTransformSettings(operation) to TransformSettings::class.java,
            RoxSaverVideoResolveTrimSettings(operation) to TrimSettings::class.java,
            RoxSaverVideoResolveVideoCompositionSettings(operation) to VideoCompositionSettings::class.java,
            RoxSaverVideoResolveVideoEditorSaveSettings(operation) to VideoEditorSaveSettings::class.java,
            RoxSaverVideoResolveVideoState(operation) to VideoState::class.java
        )
        // Invoking a provider returns the same instance that getStateModel gives for that class.
        models.forEach { (provider, type) -> assertSame(settingsList.getStateModel(type), provider()) }
        assertSame(settingsList.getStateModel(SaveSettings::class.java), settingsList.getStateModel(VideoEditorSaveSettings::class.java))

        // A new result texture is 1 pixel wide and filters with GL_LINEAR.
        val texture = RoxResultTextureFactory()
        assertEquals(1, texture.width)
        assertEquals(GLES20.GL_LINEAR, texture.filter)
        val player = AudioSourcePlayer(settingsList)
        // Constructing the releaser stops the player passed to it.
        RoxAudioSourcePlayerReleaser(player)
        assertTrue(player.isStopped)
    }
}
