/*
 * Defines fixed, data-free list items (headers, a spacer and status texts) as composable lambdas
 * with a LazyItemScope receiver, so each can be passed straight to a lazy list as item content.
 * The search, apps and updates headers pass only a title to Header, while the today header also
 * passes a subtitle.
 */
package org.weldador.appstore

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The subtitle has the full weekday, the full month name and the unpadded day, in US English. It
 * is formatted again on each composition of this item, so it only changes when the item
 * recomposes.
 */
internal val todayHeader: @Composable (LazyItemScope.() -> Unit) = {
    Header("Today", SimpleDateFormat("EEEE, MMMM d", Locale.US).format(Date()))
}

internal val topSpacer: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(Modifier.height(20.dp))
}

internal val appsHeader: @Composable (LazyItemScope.() -> Unit) = {
    Header("Apps")
}

internal val updatesHeader: @Composable (LazyItemScope.() -> Unit) = {
    Header("Updates")
}

/**
 * Secondary-colored text with horizontal and vertical padding.
 */
internal val upToDateText: @Composable (LazyItemScope.() -> Unit) = {
    Text(
        "All your Serve apps are up to date",
        Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        color = SA.TextSec
    )
}

/**
 * Top padding separates this title from the items above it.
 */
internal val installedTitle: @Composable (LazyItemScope.() -> Unit) = {
    Text(
        "Installed",
        Modifier.padding(start = 20.dp, top = 22.dp, bottom = 4.dp),
        color = Color.White,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold
    )
}

internal val noneInstalledText: @Composable (LazyItemScope.() -> Unit) = {
    Text(
        "No Serve apps installed yet",
        Modifier.padding(horizontal = 20.dp),
        color = SA.TextSec
    )
}

internal val searchHeader: @Composable (LazyItemScope.() -> Unit) = {
    Header("Search")
}
