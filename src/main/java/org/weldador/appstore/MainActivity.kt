/*
 * Runs the store's single screen. The activity reads an app id from the launch intent into
 * openApp, and StoreApp shows either that app's page or a four-tab list. Repo is shared by
 * everything here: its apps and tick flows drive recomposition, and its jobs map drives each
 * ActionPill. onResume bumps Repo.tick and launches Repo.refresh, so that installed and update
 * state is computed again whenever the activity comes back to the front. Clearing openApp, through
 * back or the back button, returns to the tabs.
 */
package org.weldador.appstore

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Shared with StoreApp as observable state, so a write here, even from onNewIntent, recomposes
     * into the app page without recreating the activity; null means the tabs are shown.
     */
    val openApp = mutableStateOf<String?>(null)   // deep-link target

    override fun onCreate(b: Bundle?) {
        super.onCreate(b); enableEdgeToEdge()
        // The "app" extra wins over the URI; with neither, openApp stays null. For example, data
        // ending in /apps/notes gives "notes".
        openApp.value = intent.getStringExtra("app") ?: intent.data?.lastPathSegment
        // Runs on every onCreate, including recreation after a configuration change.
        Repo.scheduleUpdates(this)
        setContent { ServeTheme { StoreApp(openApp) } }
    }
    /**
     * Unlike onCreate, an intent carrying no id leaves openApp untouched, so a page already open
     * stays open.
     */
    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        (i.getStringExtra("app") ?: i.data?.lastPathSegment)?.let { openApp.value = it }
    }

    override fun onResume() {
        super.onResume()
        // Bumping tick invalidates the remember(apps, tick) lists in StoreApp and the tick read in
        // ActionPill, so installed versions are queried again after, for example, the settings
        // screen that needPerm opens.
        Repo.tick.value += 1
        // Launched in lifecycleScope, so the refresh is cancelled if the activity is destroyed
        // first.
        lifecycleScope.launch { Repo.refresh(this@MainActivity) }
    }
}

/**
 * Only a dark scheme is built; the SA palette fills its slots.
 */
@Composable
fun ServeTheme(content: @Composable () -> Unit) = MaterialTheme(
    darkColorScheme(primary = SA.Electric, secondary = SA.Cyan, tertiary = SA.Light, background = SA.Midnight,
        surface = SA.Deep, surfaceVariant = SA.Interface, onSurfaceVariant = SA.TextSec, error = SA.Red),
    content = content,
)

/**
 * The optional subtitle is drawn small above the large title.
 */
@Composable
fun Header(title: String, subtitle: String? = null) {
    Column(Modifier.padding(horizontal = 20.dp, vertical = 6.dp)) {
        if (subtitle != null) Text(subtitle, color = SA.TextSec, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(title, color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
    }
}

/** The four tabs, or the page of the app whose id openApp holds. */
@Composable
fun StoreApp(openApp: MutableState<String?>) {
    val ctx = LocalContext.current
    val scope = LocalLifecycleOwner.current.lifecycleScope
    val apps by Repo.apps.collectAsState()
    val tick by Repo.tick.collectAsState()
    // Only the tab survives recreation through rememberSaveable; the category filter and search
    // query use plain remember and reset.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val cat = remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    val onOpen: (App) -> Unit = { openApp.value = it.id }
    // Opens the system page where the user can let this package install apps; callers use it when
    // canRequestPackageInstalls is false.
    val needPerm = {
        ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}")))
    }
    // An id that is not in apps, for example before the list has loaded, gives null and the tabs
    // show; since apps is collected state, the page appears once that app arrives.
    val page = apps.find { it.id == openApp.value }
    // Returning early leaves the Scaffold and the remembered lists below out of composition, so
    // they are rebuilt when the page is closed.
    if (page != null) return AppPage(page, { openApp.value = null }, needPerm)
    // groupBy keeps categories in order of first appearance and apps in their list order, and puts
    // each app in exactly one group.
    val cats = apps.groupBy { it.category }.toList()
    // Keyed on apps and tick, so install state changed outside Compose is seen only after a new
    // list or a tick bump.
    val updates = remember(apps, tick) { apps.filter { Repo.hasUpdate(ctx, it) } }
    val installed = remember(apps, tick) { apps.filter { Repo.installedCode(ctx, it.pkg) != null } }
    Scaffold(containerColor = SA.Midnight, bottomBar = {
        NavigationBar(containerColor = SA.Deep) {
            // The index doubles as the tab value: 0 Today, 1 Apps, 2 Updates, and 3 Search, which
            // the else branch handles.
            listOf("Today" to Glyph.STAR, "Apps" to Glyph.GRID, "Updates" to Glyph.DOWNLOAD, "Search" to Glyph.SEARCH)
                .forEachIndexed { i, (label, g) ->
                    NavigationBarItem(tab == i, { tab = i }, { GlyphIcon(g, 24.dp, if (tab == i) SA.Electric else SA.TextSec) },
                        label = { Text(label) })
                }
        }
    }) { pad ->
        LazyColumn(Modifier.padding(pad)) {
            item(content = topSpacer)
            when (tab) {
                0 -> {
                    item(content = todayHeader)
                    item { TodayFeatured(apps.filter { it.featured }, onOpen, needPerm)(this) }
                    for ((c, list) in cats) {
                        item { TodayCategoryTitle(c)(this) }
                        items(list.size, TodayItemKey({ it.id }, list), TodayItemContentType(TodayItemNoContentType, list)) {
                            TodayItemContent(list, onOpen, needPerm)(this, it)
                        }
                    }
                }
                1 -> {
                    item(content = appsHeader)
                    item { CategoryItemContent(cats, cat)(this) }
                    // A null category, or one no longer present in apps, falls back to every app.
                    // For example, a saved "Games" with no games left shows the full list.
                    appItems((cats.find { it.first == cat.value }?.second ?: apps).sortedWith(AppNameComparator()), onOpen, needPerm)
                }
                2 -> {
                    item(content = updatesHeader)
                    // The update rows are skipped when the list is empty, but the installed
                    // section below is always shown.
                    if (updates.isEmpty()) item(content = upToDateText) else {
                        // Gets the screen's lifecycle scope so that the work it launches outlives
                        // the row's own composition.
                        item { UpdateAllRow(updates, ctx, needPerm, scope)(this) }
                        items(updates.size) { UpdatesItemContent(updates, onOpen, needPerm)(this, it) }
                    }
                    item(content = installedTitle)
                    if (installed.isEmpty()) item(content = noneInstalledText)
                    else items(installed.size) { UpdatesItemContent(installed, onOpen, needPerm)(this, it) }
                }
                else -> {
                    item(content = searchHeader)
                    item {
                        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                            placeholder = { Text("Apps and developers") }, singleLine = true)
                    }
                    // An empty query lists nothing rather than everything. Otherwise an app
                    // matches on a case-insensitive substring of its name, developer or
                    // description, so "cam" matches "Camera".
                    appItems(if (query.isEmpty()) emptyList() else apps.filter { a ->
                        listOf(a.name, a.developer, a.desc).any { it.contains(query, ignoreCase = true) }
                    }, onOpen, needPerm)
                }
            }
        }
    }
}

/**
 * Shared by the Apps and Search tabs, which both show plain app rows.
 */
private fun LazyListScope.appItems(list: List<App>, onOpen: (App) -> Unit, needPerm: () -> Unit) =
    items(list.size, ItemsKeyLambda({ (it as App).id }, list), ItemsContentTypeLambda(ItemsDefaultContentType, list)) {
        AppItemContent(list, onOpen, needPerm)(this, it)
    }

@Composable
private fun AppIcon(app: App, size: Dp) {
    // Starts as null and restarts when app.icon changes; until Repo.icon yields a bitmap, a filled
    // placeholder of the same shape stands in.
    val bmp by produceState<ImageBitmap?>(null, app.icon) { value = Repo.icon(app.icon) }
    // The corner radius is a quarter of the size: 14dp for the 56dp row icon and 22dp for the 88dp
    // page icon.
    val shape = Modifier.size(size).clip(RoundedCornerShape(size / 4))
    if (bmp != null) Image(bmp!!, app.name, shape) else Box(shape.background(SA.Interface))
}

@Composable
fun AppRow(app: App, onOpen: (App) -> Unit, needPerm: () -> Unit) {
    // Fills a list's width; in the featured row, whose width is unbounded, a card 280dp wide.
    Row(Modifier.fillMaxWidth().widthIn(max = 280.dp).clickable { onOpen(app) }.padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        AppIcon(app, 56.dp)
        // The weighted column takes the space left between the icon and the pill, so long names
        // are cut to one line with an ellipsis instead of pushing the pill off.
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(app.name, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${app.developer} · ${app.category}", color = SA.TextSec, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        ActionPill(app, needPerm)
    }
}

/** Shows the app's install job while there is one, else what a tap would do: Get, Update or Open. */
@Composable
private fun ActionPill(app: App, needPerm: () -> Unit) {
    val ctx = LocalContext.current
    val scope = LocalLifecycleOwner.current.lifecycleScope
    // The running job for this app id, or null when there is none.
    val job = Repo.jobs.collectAsState().value[app.id]
    Repo.tick.collectAsState().value  // the installed state is read again after each install
    // Without install permission, the tap sends the user to settings; otherwise the install runs
    // in the lifecycle scope, not in this composable.
    val install: () -> Unit = {
        if (!ctx.packageManager.canRequestPackageInstalls()) needPerm()
        else scope.launch { ActionPillInstall(ctx, app)(this) }
    }
    // Order matters: job states come first, so a download hides Get or Update. A failure shows its
    // message and retries on tap, and an unavailable app shows its status with no action. After
    // that, a missing install gives Get, an update gives Update, and anything else gives Open. A
    // null onClick leaves the pill not clickable.
    val (label, colour, onClick) = when {
        job is Job.Downloading -> Triple("${job.pct}%", SA.Interface, null)
        job == Job.Installing -> Triple("Installing", SA.Interface, null)
        job is Job.Failed -> Triple(job.msg, SA.Red, install)
        !app.available -> Triple(app.status, SA.Interface, null)
        Repo.installedCode(ctx, app.pkg) == null -> Triple("Get", SA.Electric, install)
        Repo.hasUpdate(ctx, app) -> Triple("Update", SA.Electric, install)
        else -> Triple("Open", SA.Green, { Repo.open(ctx, app); Unit })
    }
    // The 140dp cap keeps long failure messages or statuses from crowding out the app name.
    Text(label, Modifier.widthIn(max = 140.dp).clip(RoundedCornerShape(16.dp)).background(colour)
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(horizontal = 14.dp, vertical = 6.dp),
        color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun AppPage(app: App, onBack: () -> Unit, needPerm: () -> Unit) {
    // System back clears openApp and returns to the tabs instead of finishing the activity.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(SA.Midnight).systemBarsPadding().verticalScroll(rememberScrollState()).padding(20.dp)) {
        Box(Modifier.semantics { contentDescription = "Back" }.clickable(onClick = onBack).padding(4.dp)) { GlyphIcon(Glyph.BACK, 24.dp) }
        Row(Modifier.padding(vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            AppIcon(app, 88.dp)
            Column(Modifier.weight(1f).padding(horizontal = 16.dp)) {
                Text(app.name, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text(app.developer, color = SA.TextSec)
            }
            ActionPill(app, needPerm)
        }
        // listOfNotNull drops the Requires row when minAndroid is null. The size uses one decimal
        // in the default locale, so 12.345 becomes "12.3 MB", or "12,3 MB" where the comma is the
        // decimal separator.
        listOfNotNull("Version" to app.version, "Size" to "%.1f MB".format(app.sizeMb), "Category" to app.category,
            app.minAndroid?.let { "Requires" to "Android $it" }).forEach { (k, v) ->
            Row(Modifier.padding(vertical = 3.dp)) { Text(k, Modifier.weight(1f), color = SA.TextSec); Text(v, color = Color.White) }
        }
        Text(app.desc, Modifier.padding(top = 16.dp), color = Color.White)
    }
}
