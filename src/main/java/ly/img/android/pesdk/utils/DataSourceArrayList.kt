/*
 * A list that, after each add, remove or swap, rewrites the prevItem and nextItem of every
 * ListInfo item from its position, and clears both on items that leave through remove or clear.
 */
package ly.img.android.pesdk.utils

/**
 * An ArrayList that keeps the previous and next item of each [ListInfo] item current.
 *
 * @param linkItems whether the items are linked to their neighbours.
 */
class DataSourceArrayList<T>(private val linkItems: Boolean = true) : ArrayList<T>() {

    interface ListInfo<T> {
        var prevItem: T?
        var nextItem: T?
    }

    override fun add(element: T): Boolean = super.add(element).also { relink() }

    override fun add(index: Int, element: T) {
        super.add(index, element)
        relink()
    }

    override fun remove(element: T): Boolean = super.remove(element).also {
        if (it) {
            unlink(element)
            relink()
        }
    }

    override fun clear() {
        // Links are cleared first, while the list still holds the items to walk over.
        forEach { unlink(it) }
        super.clear()
    }

    fun swap(i: Int, j: Int) {
        // set(j, ...) returns the item that was at j, and that item then goes to i; for example,
        // [a, b, c] with swap(0, 2) becomes [c, b, a].
        this[i] = set(j, this[i])
        relink()
    }

    @Suppress("UNCHECKED_CAST")
    private fun unlink(item: T) {
        if (linkItems) (item as? ListInfo<T>)?.apply {
            prevItem = null
            nextItem = null
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun relink() {
        // Each pass rewrites every item, and getOrNull gives null to the first item's prevItem and
        // the last item's nextItem.
        if (linkItems) forEachIndexed { index, item ->
            (item as? ListInfo<T>)?.apply {
                prevItem = getOrNull(index - 1)
                nextItem = getOrNull(index + 1)
            }
        }
    }
}
