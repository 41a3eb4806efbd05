/*
 * Turns a list index into the key function's result for the app at that position.
 */
package org.weldador.appstore

internal class TodayItemKey(private val key: (App) -> Any, private val items: List<App>) : (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
