/*
 * Renders the category picker: a chip per category name in cats, preceded by a chip for no
 * category, where tapping a chip writes its value into the shared cat state. Each chip compares
 * its value with cat.value to pick its highlight color, so a state change after a tap recolors the
 * chips.
 */
package org.weldador.appstore

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Horizontally scrolling row of category chips; a null category stands for "All".
internal class CategoryItemContent(
    private val cats: List<Pair<String, List<App>>>,
    private val cat: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Remembered scroll state keeps the row's offset across recompositions.
        Row(verticalAlignment = Alignment.Top, modifier = Modifier.horizontalScroll(rememberScrollState())
            .padding(horizontal=16.dp,vertical=6.dp), horizontalArrangement = Arrangement.Start) {
            // Prepending null keeps the unfiltered chip first: cats named Games and Tools give
            // chips All, Games, Tools, and a repeated name gives two chips that highlight
            // together.
            listOf<String?>(null).plus(cats.map{it.first}).forEach { c: String? ->
                Box(modifier = Modifier.padding(end = 8.dp).clip(RoundedCornerShape(16.dp))
                    .background(if (cat.value==c) SA.Electric else Color(0xFF1C1C1E))
                    .clickable { cat.value = c }.padding(horizontal=14.dp, vertical=7.dp)) {
                    Text(c ?: "All", color = Color.White, fontSize = 14.sp)
                }
            }
        }
    }
}
