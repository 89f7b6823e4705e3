package ly.img.android.pesdk.backend.model.constant

/**
 * How a settings value behaves when its settings are reset.
 */
enum class RevertStrategy {
    /** The value is left alone; the settings' own reset decides. */
    NONE
}
