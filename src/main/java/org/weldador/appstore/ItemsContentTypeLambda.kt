/*
 * Turns a per-item content-type function into a lookup by list index, and an index outside the
 * list throws.
 */
package org.weldador.appstore

internal class ItemsContentTypeLambda(private val contentType: (Any?)->Any?,
                                      private val items: List<Any>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
