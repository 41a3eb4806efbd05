/*
 * Shows the featured apps as a horizontally scrolling row of AppRow entries, spaced 14dp apart
 * with 20dp side padding.
 */
package org.weldador.appstore

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class TodayFeatured(private val featured: List<App>, private val onOpen: (App) -> Unit, private val needPerm: () -> Unit) { @Composable operator fun invoke(item: LazyItemScope) { LazyRow(
                            contentPadding = PaddingValues(horizontal = 20.dp),
                            horizontalArrangement = Arrangement.spacedBy(14.dp)
                        ) {
                            // Items are built by index with no key, so the row tracks them by
                            // position. An empty featured list yields an empty row.
                            items(featured.size) { i -> AppRow(featured[i], onOpen, needPerm = needPerm) }
                        } } }
