/*
 * Holds one scope's item list, its first, selected and current items, its options and a state that
 * only update writes. findCurrentItem decides which item is current from the options' preference
 * and the list.
 */
package manager

import frames.FrameItem
import items.ItemArrayFactory
import options.OptionsHolder
import tracking.ConfigStore

class ScopeManager {
    var itemList: ItemArrayFactory? = null
    var firstItem: FrameItem? = null
    var selectedItem: FrameItem? = null
    var currentItem: FrameItem? = null
    var options: OptionsHolder? = null
    var state: Any? = null
        private set

    fun update(state: Any?) {
        this.state = state
    }

    /**
     * With items [a, b] and options preferring b, the result is b. If the options prefer c, or the
     * options or items are null, the result is first, which may itself be null.
     */
    companion object {
        /**
         * The item the options prefer is current when the list holds it; otherwise the first item is.
         */
        fun findCurrentItem(
            store: ConfigStore,
            items: ItemArrayFactory?,
            first: FrameItem?,
            options: OptionsHolder?
        ) = options?.preferred?.takeIf { items?.items?.contains(it) == true } ?: first
    }
}
