/*
 * Renders a category heading as bold white 22sp text, padded 22dp above and 4dp below so it sits
 * close to the content it introduces.
 */
package org.weldador.appstore

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The heading text is exactly the cat string fixed at construction.
 */
internal class TodayCategoryTitle(private val cat: String) { @Composable operator fun invoke(item: LazyItemScope) { Text(cat, Modifier.padding(start = 20.dp, top = 22.dp, bottom = 4.dp), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold) } }
