/*
 * Orders apps by their name values using compareValues, their natural ordering.
 */
package org.weldador.appstore

internal class AppNameComparator : Comparator<App>
{
    override fun compare(first: App, second: App): Int {
        return compareValues(first.name, second.name)
    }
}
