/*
 * Lets a caller change one settings model of a video settings list by type, then keep chaining
 * calls on that same list.
 */
package ly.img.android.pesdk.kotlin_extension

import ly.img.android.pesdk.VideoEditorSettingsList
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList

/**
 * The reified type parameter is what makes T::class.java usable here, and returning this allows
 * configure calls to chain.
 */
inline fun <reified T : Settings<*>> VideoEditorSettingsList.configure(block: (T) -> Unit): SettingsList {
  getSettingsModel(T::class.java).apply(block)
  return this
}
