package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings

/**
 * The settings of one editor. It is also the state handler of that editor, so the settings that
 * are configured here are the very instances the editor works with.
 */
open class SettingsList(val product: IMGLYProduct) : StateHandler() {
    /**
     * Stays false unless setSaveUriPermissions writes true.
     */
    var saveUriPermissions = false
        private set

    fun setSaveUriPermissions(saveUriPermissions: Boolean) {
        this.saveUriPermissions = saveUriPermissions
    }

    /**
     * The video editor saves with its own save settings, so a request for the plain ones gets them.
     */
    override fun implementationOf(type: Class<*>): Class<*> =
        if (product == IMGLYProduct.VESDK && type == SaveSettings::class.java) VideoEditorSaveSettings::class.java else type

    /**
     * The same as getStateModel, limited to settings types.
     */
    fun <T : Settings<*>> getSettingsModel(type: Class<T>): T = getStateModel(type)
}
