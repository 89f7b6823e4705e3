/*
 * The base of configurable assets: a string id plus a temporary flag that can carry a resolver.
 * Subclasses name their config type. Both the id and the flag survive parcelling, but the resolver
 * does not, so it comes back null.
 */
package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.AssetResolver

/**
 * Base of the configurable assets: an id, and whether the asset is only temporary.
 */
abstract class AbstractAsset : Parcelable {
    val id: String

    var isTemporary = false
        private set

    var resolver: AssetResolver<*>? = null
        private set

    abstract val configType: Class<out AbstractAsset>

    constructor(id: String) {
        this.id = id
    }

    /**
     * Reads the id and the flag in the order writeToParcel writes them. Any nonzero int counts as
     * temporary.
     */
    constructor(parcel: Parcel) {
        id = parcel.readString()!!
        isTemporary = parcel.readInt() != 0
    }

    /**
     * The flag can only be set, never cleared. Any resolver given earlier is replaced.
     */
    fun flagAsTemporary(resolver: AssetResolver<*>?) {
        isTemporary = true
        this.resolver = resolver
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeInt(if (isTemporary) 1 else 0)
    }
}
