package ly.img.android.pesdk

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
        val chained = settingsList
            .configure<VideoEditorSaveSettings> { setVideoExportFormat(VideoExportFormat.VP8) }
            .configure<AudioOverlaySettings> { s -> s.audioLevel = 0.5f }

        assertSame(settingsList, chained)
        val saveSettings = settingsList.getStateModel(SaveSettings::class.java)
        assertSame(settingsList.getSettingsModel(VideoEditorSaveSettings::class.java), saveSettings)
        assertEquals(ExportFormat.VIDEO_VP8, saveSettings.exportFormat)
        assertEquals(0.5f, settingsList.getStateModel(AudioOverlaySettings::class).audioLevel)
    }
}
