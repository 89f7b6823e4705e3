package ly.img.android.pesdk.utils

import java.util.Collections
import java.util.WeakHashMap

/**
 * A set that holds its members weakly; iterating goes over a snapshot of the living ones.
 */
open class WeakCallSet<T> : Iterable<T> {
    private val members: MutableSet<T> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<T, Boolean>()))

    fun add(member: T) = members.add(member)

    fun remove(member: T) = members.remove(member)

    /**
     * Copies under the set's own lock, as synchronizedSet requires for iteration, so members may
     * change while the copy is iterated.
     */
    override fun iterator(): Iterator<T> = synchronized(members) { members.toList() }.iterator()
}
