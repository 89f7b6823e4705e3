/*
 * Checks that settings set through the Kotlin configure extension are the same instances the
 * editor returns later. It also checks that VideoEditorSaveSettings keeps its export values
 * through a Parcel and a clone.
 */
package ly.img.android.pesdk

import android.os.Parcel
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.VideoExportFormat
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.kotlin_extension.configure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigureTest {

    @Test
    fun bothFormsConfigureTheInstancesTheEditorUses() {
        val settingsList = VideoEditorSettingsList(true)
        // configure returns the same list, so calls chain; the first block takes the settings as
        // receiver, the second as a parameter.
        val chained = settingsList
            .configure<VideoEditorSaveSettings> { setVideoExportFormat(VideoExportFormat.VP8) }
            .configure<AudioOverlaySettings> { s -> s.audioLevel = 0.5f }

        assertSame(settingsList, chained)
        val saveSettings = settingsList.getStateModel(SaveSettings::class.java)
        // Asking for SaveSettings gives the VideoEditorSaveSettings instance, so a format set
        // through one is read from the other.
        assertSame(settingsList.getSettingsModel(VideoEditorSaveSettings::class.java), saveSettings)
        assertEquals(ExportFormat.VIDEO_VP8, saveSettings.exportFormat)
        assertEquals(0.5f, settingsList.getStateModel(AudioOverlaySettings::class).audioLevel)
    }

    @Test
    fun exportSettingsSurviveAParcelAndCopiesAreIndependent() {
        val settings = VideoEditorSaveSettings().apply {
            bitRate = 8_000_000
            bitsPerPixel = 0.2f
            exportSize = ImageSize(640, 360)
            allowFastTrim = true
            setVideoExportFormat(VideoExportFormat.VP8)
        }
        // The frame rate and I-frame interval, left unset, keep their default constants.
        assertEquals(VideoEditorSaveSettings.TAKE_SOURCE_FPS, settings.exportFrameRate)
        assertEquals(VideoEditorSaveSettings.DEFAULT_I_FRAME_INTERVAL, settings.iFrameIntervalInSeconds)

        // The parcel is written and rewound before reading, so CREATOR starts at the first field.
        val parcel = Parcel.obtain().apply { settings.writeToParcel(this, 0); setDataPosition(0) }
        val restored = VideoEditorSaveSettings.CREATOR.createFromParcel(parcel)
        assertEquals(8_000_000, restored.bitRate)
        assertEquals(0.2f, restored.bitsPerPixel)
        assertEquals(ImageSize(640, 360), restored.exportSize)
        assertEquals(true, restored.allowFastTrim)
        assertEquals(ExportFormat.VIDEO_VP8, restored.exportFormat)

        val copy = settings.clone() as VideoEditorSaveSettings
        // Changing the copy leaves the original's bit rate as it was, and the copy keeps the
        // export size it was cloned with.
        copy.bitRate = 1
        assertEquals(8_000_000, settings.bitRate)
        assertEquals(ImageSize(640, 360), copy.exportSize)
    }
}
