package org.weldador.appstore

/**
 * Gives the content type of the app at position p1 in items.
 */
internal class TodayItemContentType(private val contentType: (App) -> Any?, private val items: List<App>) : (Int) -> Any? { override fun invoke(p1: Int): Any? = contentType(items[p1]) }
