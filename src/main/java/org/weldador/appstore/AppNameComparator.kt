package org.weldador.appstore

import kotlin.comparisons.compareValues

internal class AppNameComparator : Comparator<App>
{
    override fun compare(p0: App, p1: App): Int {
        val first = p0
        val second = p1
        // Sorts by the natural order of names; compareValues puts null first.
        return compareValues(first.name, second.name)
    }
}
