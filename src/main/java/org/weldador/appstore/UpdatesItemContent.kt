package org.weldador.appstore

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Item content for the lazy list in Updates: renders the app at the given index as an AppRow.
class UpdatesItemContent(
    private val items: List<App>,
    private val onOpen: (App) -> Unit,
    private val needPerm: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException unless index is within 0 until items.size.
        val app = items[index]
        AppRow(app, onOpen, needPerm)
    }
}
