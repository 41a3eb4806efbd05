package org.weldador.appstore

// Default content type for list items: always null.
internal object ItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
