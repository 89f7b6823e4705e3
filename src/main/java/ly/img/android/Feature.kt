package ly.img.android

/**
 * Features that a licence may grant.
 */
enum class Feature {
    /**
     * The only feature listed; a licence grants at most this one.
     */
    COMPOSITION
}
