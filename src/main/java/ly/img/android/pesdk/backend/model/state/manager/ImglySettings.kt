package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Settings whose values are delegates made by [value] or [ValueImp]. The values are written to a
 * Parcel in the order they are declared, and read back in that order by the parcel constructor.
 */
abstract class ImglySettings(parcel: Parcel? = null) : Settings<ImglySettings>() {
    /**
     * Every value made for this object, in declaration order. The position of a parceled value
     * decides its entry in the Parcel.
     */
    private val values = ArrayList<ValueImp<*>>()
    /**
     * Read in the base constructor, before any subclass value delegate is made, so each delegate
     * can pick its entry by index. Null when not made from a Parcel.
     */
    private val restoredValues: List<Any?>? = parcel?.let { source ->
        List(source.readInt()) { source.readValue(javaClass.classLoader) }
    }

    /**
     * Values made here are always parceled, have no onChange or locks, and dispatch callOnChange,
     * when given, on each real change.
     */
    protected fun <T> value(value: T, strategy: RevertStrategy, callOnChange: String? = null) = ValueImp(
        this, value, Any::class.java, strategy, true, listOfNotNull(callOnChange).toTypedArray(),
        null, null, null, null, null
    )

    /**
     * The licence check. No licence can be loaded here, so every feature is refused.
     */
    fun hasFeature(feature: Feature): Boolean = false

    open fun isAllowedWithLicensed(): Boolean = true

    /**
     * Values with [RevertStrategy.NONE] are left alone, so each override decides what it resets.
     */
    open fun reset() {}

    /**
     * An independent copy, made through a Parcel round trip.
     */
    public override fun clone(): Any {
        // A subclass without a Parcel constructor makes this throw. The parcel is recycled whether
        // or not the copy succeeds.
        val parcel = Parcel.obtain()
        try {
            writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            return javaClass.getDeclaredConstructor(Parcel::class.java).newInstance(parcel)
        } finally {
            parcel.recycle()
        }
    }

    /**
     * The count is written first, then each parceled value under its read lock. The parcel
     * constructor reads them back by the same index.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val parceled = values.filter { it.isParceled }
        dest.writeInt(parceled.size)
        parceled.forEach { dest.writeValue(it.lockedRead()) }
    }

    override fun describeContents() = 0

    /**
     * A settings value. The lock callbacks run around every read and write of the value, but not
     * while it is made, so they may use members declared after it.
     */
    class ValueImp<T>(
        private val settings: ImglySettings,
        defaultValue: T,
        type: Class<*>,
        val revertStrategy: RevertStrategy,
        val isParceled: Boolean,
        private val callOnChange: Array<String>,
        private val onChange: ((T) -> Unit)?,
        private val readLock: (() -> Unit)?,
        private val readUnlock: (() -> Unit)?,
        private val writeLock: (() -> Unit)?,
        private val writeUnlock: (() -> Unit)?
    ) : ReadWriteProperty<Any?, T> {
        private var value: T = defaultValue

        init {
            // The index counts only the parceled values made before this one, which matches the
            // write order. For example, with A parceled, B not and C parceled, C takes entry 1.
            val index = settings.values.count { it.isParceled }
            settings.values.add(this)
            val restored = settings.restoredValues
            // If the Parcel holds fewer entries than there are values, the rest keep their
            // defaults.
            if (isParceled && restored != null && index < restored.size) {
                val restoredValue = restored[index]
                @Suppress("UNCHECKED_CAST")
                if (restoredValue is Collection<*> && !type.isInstance(restoredValue) && defaultValue is MutableCollection<*>) {
                    // A Parcel gives lists back as plain lists: the default collection takes their items.
                    (defaultValue as MutableCollection<Any?>).apply { clear(); restoredValue.forEach { add(it) } }
                } else {
                    // This cast is unchecked under erasure, so a wrong type only fails where the
                    // value is used.
                    value = restoredValue as T
                }
            }
        }

        internal fun lockedRead(): T {
            readLock?.invoke()
            try {
                return value
            } finally {
                readUnlock?.invoke()
            }
        }

        override fun getValue(thisRef: Any?, property: KProperty<*>): T = lockedRead()

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            writeLock?.invoke()
            val changed = try {
                (this.value != value).also { this.value = value }
            } finally {
                writeUnlock?.invoke()
            }
            // The change callback and events run after the write lock is released, and only when
            // the value differs by equals.
            if (changed) {
                onChange?.invoke(value)
                callOnChange.forEach { settings.dispatchEvent(it) }
            }
        }
    }
}
