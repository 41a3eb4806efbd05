/*
 * Renders items[i] as an AppRow, passing the open and permission callbacks through unchanged.
 */
package org.weldador.appstore

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * An index outside items throws.
 */
internal class TodayItemContent(private val items: List<App>, private val onOpen: (App) -> Unit, private val needPerm: () -> Unit) { @Composable operator fun invoke(scope: LazyItemScope, i: Int) { AppRow(items[i], onOpen, needPerm = needPerm) } }
