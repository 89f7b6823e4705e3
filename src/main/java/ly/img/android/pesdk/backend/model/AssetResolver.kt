package ly.img.android.pesdk.backend.model

/**
 * Resolves assets of type [T]; kept by a temporary asset.
 */
interface AssetResolver<T>
