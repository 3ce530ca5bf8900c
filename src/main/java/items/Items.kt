/*
 * ItemSource produces frame items, and ItemArrayFactory keeps them as a new array.
 */
package items

import frames.FrameItem

fun interface ItemSource {
    fun build(): List<FrameItem>
}

class ItemArrayFactory(val items: Array<FrameItem>) {
    companion object {
        fun copyOf(list: List<FrameItem>) = ItemArrayFactory(list.toTypedArray())
    }
}
