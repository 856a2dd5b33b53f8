package com.solvetix.tv.ui

/** Resolves a list slot to its content type. */
internal class ItemContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; contentType sees the item, never the index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
