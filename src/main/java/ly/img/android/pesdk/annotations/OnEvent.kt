package ly.img.android.pesdk.annotations

/**
 * Marks an event handler. The dispatch itself is done by the generated `$<Class>_EventAccessor`
 * classes, which are listed in the AccessorCollection; this annotation only documents it.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.FUNCTION)
annotation class OnEvent(vararg val value: String, val doInitCall: Boolean = true, val triggerDelay: Int = 0)
