package ly.img.android.pesdk.annotations

/**
 * Marks an object that holds the event names of a state class.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.CLASS)
annotation class ImglyEvents
