package items

fun interface ItemSource {
    fun build(): List<Any>
}

class ItemArrayFactory(val items: Array<Any>) {
    companion object {
        fun copyOf(list: List<Any>) = ItemArrayFactory(list.toTypedArray())
    }
}
