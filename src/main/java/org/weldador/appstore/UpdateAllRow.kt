/*
 * Shows how many updates are pending, next to an "Update All" action that installs each app in
 * updates. The click handler only starts the work. The installs run in a coroutine launched in
 * scope, with one Repo.install call after another in list order. An exception from any call ends
 * the loop, so the apps after it are not attempted.
 */
package org.weldador.appstore

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UpdateAllRow(private val updates: List<App>, private val ctx: Context, private val needPerm: () -> Unit, private val scope: CoroutineScope) { @Composable operator fun invoke(item: LazyItemScope) { Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // An empty list reads "0 available". weight(1f) gives this text the spare width,
                // which pushes the action to the end of the row.
                Text("${updates.size} available", Modifier.weight(1f), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // Installs every update in turn, asking for the install permission first when it is missing
                Text("Update All", Modifier.clickable { if (!ctx.packageManager.canRequestPackageInstalls()) needPerm() else scope.launch { updates.forEach { Repo.install(ctx, it) } } }.padding(8.dp), color = SA.Electric, fontSize = 16.sp)
            } } }
