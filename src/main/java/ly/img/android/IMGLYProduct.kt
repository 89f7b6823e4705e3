package ly.img.android

/**
 * The SDK products a settings list can configure.
 */
enum class IMGLYProduct {
    /**
     * The only product listed, so every settings list configures this one.
     */
    VESDK
}
