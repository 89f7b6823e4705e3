package ly.img.android.pesdk.kotlin_extension

import java.lang.ref.WeakReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KProperty

/**
 * A property that holds its value weakly; it reads null once the value is collected.
 */
fun <T> weak(): ReadWriteProperty<Any?, T?> = object : ReadWriteProperty<Any?, T?> {
    private var reference: WeakReference<T>? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T? = reference?.get()

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        // Setting null drops the reference, so the getter reads null.
        reference = value?.let { WeakReference(it) }
    }
}

/**
 * Stores this value in [property] and returns it.
 */
fun <T> T.setField(property: KMutableProperty0<T>): T {
    // The property is set before returning, so the caller can keep using the same value in a
    // chain.
    property.set(this)
    return this
}
