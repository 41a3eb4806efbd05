package org.weldador.appstore

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Renders the app at the given index as a row.
internal class AppItemContent(
    private val items: List<App>,
    private val onOpen: (App)->Unit,
    private val needPerm: ()->Unit
)
{
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or get throws IndexOutOfBoundsException.
        val app = items[index]
        // Both callbacks go unchanged to AppRow.
        AppRow(app, onOpen, needPerm)
    }
}
