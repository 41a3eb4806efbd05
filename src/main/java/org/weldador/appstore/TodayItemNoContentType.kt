/*
 * A content-type function that reports no type, returning null for every item it is given.
 */
package org.weldador.appstore

internal object TodayItemNoContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
