package org.weldador.appstore

/**
 * Gives the content type of the app at position index in items.
 */
internal class TodayItemContentType(private val contentType: (App) -> Any?, private val items: List<App>) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
