package com.solvetix.tv.ui

/** Default content type for list items: resolves every item to null. */
internal object NullContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all slots in one shared type.
     */
    override fun invoke(item: Any?): Any? = null
}
