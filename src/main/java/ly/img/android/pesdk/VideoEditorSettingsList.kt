package ly.img.android.pesdk

import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList

/**
 * The [SettingsList] class for the video editor.
 *
 * Use this class for configuring the editor, as well as for keeping all other SettingsModels
 * in one place.
 */
class VideoEditorSettingsList(saveUriPermissions: Boolean) : SettingsList(
    IMGLYProduct.VESDK) {
    /**
     * Applies the URI-permission flag before any configure call can run.
     */
    init {
        setSaveUriPermissions(saveUriPermissions)
    }

    /** @hide */
    inline fun <reified T : Settings<*>> configure(
        block: T.() -> Unit
    ): VideoEditorSettingsList {
        // Fetches the settings model of type T and runs the block on it; returning this lets calls
        // chain.
        getSettingsModel(T::class.java).block()
        return this
    }
}
