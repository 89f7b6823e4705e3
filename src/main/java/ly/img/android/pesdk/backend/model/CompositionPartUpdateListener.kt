/*
 * A listener called with a composition part whose trim was updated.
 */
package ly.img.android.pesdk.backend.model

interface CompositionPartUpdateListener {
    fun onCompositionPartTrimUpdated(part: CompositionPart)
}
