/*
 * Holds the store's shared state as observable flows: the catalog list, install jobs keyed by app
 * id, and a counter that changes after each install outcome. refresh downloads the catalog JSON,
 * parses it into apps and saves the raw text in preferences, which later serves as a fallback if a
 * fetch fails. install streams an APK into the cache while hashing it, checks the hash, then
 * writes the file into a PackageInstaller session whose result is sent as a broadcast to
 * InstallReceiver. finished then clears or fails the job and bumps tick. scheduleUpdates registers
 * a six-hour background job, and notifyUpdates refreshes and posts one notification per unseen
 * newer version.
 */
package org.weldador.appstore

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.graphics.BitmapFactory
import android.os.Build
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Repo {
    /**
     * Catalog as last parsed; it is replaced as a whole on each successful refresh, never merged.
     */
    val apps = MutableStateFlow<List<App>>(emptyList())
    /**
     * Install progress keyed by app id; a missing key means nothing is downloading or installing
     * for that app.
     */
    val jobs = MutableStateFlow<Map<String, Job>>(emptyMap())

    /** Bumped whenever an install finishes. */
    val tick = MutableStateFlow(0)

    /**
     * Blocking GET that returns the whole body as text. Network or HTTP error statuses surface as
     * exceptions from inputStream, which callers catch.
     */
    private fun get(url: String): String {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12000; readTimeout = 20000; setRequestProperty("Cache-Control", "no-cache")
        }
        return try { c.inputStream.bufferedReader().readText() } finally { c.disconnect() }
    }

    /**
     * Missing fields get defaults from the opt calls: empty strings, 0 for versionCode, and "Apps"
     * for category. For apk, sha256, minAndroid and kind, a blank value and the text "null" both
     * become Kotlin null, since org.json's optString returns "null" for a JSON null. It throws if
     * the top-level "apps" array is absent.
     */
    fun parse(json: String): List<App> {
        val arr = JSONObject(json).getJSONArray("apps")
        val out = ArrayList<App>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out.add(
                App(
                    id = o.optString("id"),
                    name = o.optString("name"),
                    desc = o.optString("desc"),
                    category = o.optString("category", "Apps"),
                    pkg = o.optString("pkg"),
                    icon = o.optString("icon").ifBlank { null },
                    status = o.optString("status"),
                    version = o.optString("version"),
                    versionCode = o.optLong("versionCode"),
                    apk = o.optString("apk").ifBlank { null }.let { if (it == "null") null else it },
                    sha256 = o.optString("sha256").ifBlank { null }.let { if (it == "null") null else it },
                    sizeMb = o.optDouble("sizeMb", 0.0),
                    minAndroid = o.optString("minAndroid").ifBlank { null }.let { if (it == "null") null else it },
                    kind = o.optString("kind").ifBlank { null }.let { if (it == "null") null else it },
                    developer = o.optString("developer", "Example Developer"),
                    featured = o.optBoolean("featured", false),
                )
            )
        }
        // Drop entries without an id; the Store's own entry stays so it can update itself.
        return out.filter { it.id.isNotBlank() }
    }

    /** Fetch the live catalog. Keeps the current list on failure. */
    suspend fun refresh(ctx: Context): Boolean = withContext(Dispatchers.IO) {
        // The list is published before the raw text is cached, so the cache only ever holds text
        // that parsed.
        try {
            val json = get("https://store.example/appstore/catalog.json")
            apps.value = parse(json)
            ctx.getSharedPreferences("store", Context.MODE_PRIVATE).edit()
                .putString("catalog", json).apply()
            true
        } catch (e: Exception) {
            // The cache is read only while nothing is loaded, so a failed refresh never replaces a
            // live list with older data. A cache that fails to parse is ignored. The result is
            // false whenever the live fetch failed, even if the cache was used.
            if (apps.value.isEmpty()) {
                val cached = ctx.getSharedPreferences("store", Context.MODE_PRIVATE)
                    .getString("catalog", null)
                if (cached != null) try { apps.value = parse(cached) } catch (_: Exception) {}
            }
            false
        }
    }

    // --- Icons (fetched off the main thread, cached) ----------------------
    private val icons = HashMap<String, ImageBitmap?>()
    /**
     * Results are kept per path, including null for a failed download or decode, so a broken icon
     * is not fetched again while the process lives.
     */
    suspend fun icon(path: String?): ImageBitmap? = withContext(Dispatchers.IO) {
        if (path == null) return@withContext null
        synchronized(icons) { if (icons.containsKey(path)) return@withContext icons[path] }
        val bmp = try {
            // A path not starting with http is appended as-is to the store host, so it needs its
            // own leading slash.
            val url = if (path.startsWith("http")) path else "https://store.example$path"
            val c = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 10000; readTimeout = 15000 }
            try {
                c.inputStream.use { s ->
                    val o = BitmapFactory.Options().apply { inSampleSize = 1 }
                    BitmapFactory.decodeStream(s, null, o)
                }?.asImageBitmap()
            } finally { c.disconnect() }
        } catch (e: Exception) { null }
        synchronized(icons) { icons[path] = bmp }
        bmp
    }

    // --- Installed-state checks -------------------------------------------
    fun installedCode(ctx: Context, pkg: String): Long? = try {
        val pi = ctx.packageManager.getPackageInfo(pkg, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    } catch (e: Exception) { null }

    /**
     * Example: installed 41 and catalog 42 gives true if the entry is available; an equal or lower
     * catalog code, or an uninstalled package, gives false.
     */
    fun hasUpdate(ctx: Context, a: App): Boolean {
        val have = installedCode(ctx, a.pkg) ?: return false
        return a.available && a.versionCode > have
    }

    /**
     * Returns false when the package has no launcher activity or the start throws. NEW_TASK is
     * needed because ctx need not be an Activity.
     */
    fun open(ctx: Context, a: App): Boolean {
        return try {
            val intent = ctx.packageManager.getLaunchIntentForPackage(a.pkg) ?: return false
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
        }
        catch (e: Exception) { false }
    }

    // --- Install pipeline: download -> verify hash -> PackageInstaller -----
    private fun setJob(id: String, j: Job?) = jobs.update {
        // A copy is built so the flow emits a new map. update reruns this lambda if another thread
        // changed the value in between, so parallel downloads keep each other's entries.
        val m = it.toMutableMap()
        if (j == null) m.remove(id) else m[id] = j
        m
    }

    suspend fun install(ctx: Context, a: App) = withContext(Dispatchers.IO) {
        val url = a.apk ?: return@withContext
        // Skips a repeat request while this app is downloading or installing; a Failed job can be
        // started again.
        if (jobs.value[a.id] is Job.Downloading || jobs.value[a.id] == Job.Installing) return@withContext
        setJob(a.id, Job.Downloading(0))
        val dir = File(ctx.cacheDir, "apks").apply { mkdirs() }
        // The version code in the name keeps different versions of one app in separate files.
        val file = File(dir, "${a.id}-${a.versionCode}.apk")
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            val c = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 15000; readTimeout = 30000 }
            try {
                // Total bytes come from Content-Length when positive, else from the catalog size
                // in MiB. Example: sizeMb 2.5 gives 2,621,440. If both are unknown, progress stays
                // at 0.
                val total = c.contentLengthLong.takeIf { it > 0 } ?: (a.sizeMb * 1048576).toLong()
                c.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buf = ByteArray(64 * 1024); var read: Int; var done = 0L; var lastPct = -1
                        while (input.read(buf).also { read = it } > 0) {
                            output.write(buf, 0, read); digest.update(buf, 0, read); done += read
                            // Example: 1,310,720 of 2,621,440 bytes gives 50. The coercion caps it
                            // at 100 if the catalog size is too small. The job is republished only
                            // when the percent changes, not once per 64 KiB buffer.
                            val pct = if (total > 0) ((done * 100) / total).toInt().coerceIn(0, 100) else 0
                            if (pct != lastPct) { lastPct = pct; setJob(a.id, Job.Downloading(pct)) }
                        }
                    }
                }
            } finally { c.disconnect() }
            // Lowercase hex; the comparison ignores case, so an uppercase catalog digest still
            // matches.
            val hex = digest.digest().joinToString("") { "%02x".format(it) }
            if (a.sha256 != null && !hex.equals(a.sha256, true)) {
                file.delete(); setJob(a.id, Job.Failed("Download check failed. Try again.")); return@withContext
            }

            setJob(a.id, Job.Installing)
            val installer = ctx.packageManager.packageInstaller
            // Ties the session to the app's package. On API 31 and later, it asks to install
            // without a confirmation prompt where the system allows it.
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(a.pkg)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            // The session id also serves as the broadcast's request code, so concurrent installs
            // get distinct PendingIntents and FLAG_UPDATE_CURRENT does not overwrite another
            // install's extras.
            val id = installer.createSession(params)
            // Any failure while writing or committing abandons the session, then rethrows to the
            // outer handler, which deletes the file and marks the job failed.
            installer.openSession(id).use { session -> try {
                // The full length is declared up front; fsync persists the bytes before commit.
                session.openWrite("base.apk", 0, file.length()).use { out ->
                    file.inputStream().use { it.copyTo(out) }
                    session.fsync(out)
                }
                // Carries the app id and file path so the receiver can find the job and the APK.
                // It is mutable because the installer adds its status extras to this intent.
                val intent = PendingIntent.getBroadcast(
                    ctx, id,
                    Intent(ctx, InstallReceiver::class.java)
                        .putExtra("id", a.id).putExtra("file", file.absolutePath),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                session.commit(intent.intentSender)
            } catch (e: Exception) { session.abandon(); throw e } }
            // The job stays "Installing"; the outcome is delivered to InstallReceiver.
        } catch (e: Exception) {
            // Reached on connection, download, file or session errors. The partial APK is removed,
            // and the exception message or a default becomes the failure text.
            file.delete()
            setJob(a.id, Job.Failed(e.message ?: "Download failed"))
        }
    }

    /**
     * Success removes the job entirely; failure keeps a Failed entry with the message. tick
     * increments either way so observers can read installed versions again.
     */
    fun finished(id: String, ok: Boolean, msg: String?) {
        setJob(id, if (ok) null else Job.Failed(msg ?: "Not installed"))
        tick.value = tick.value + 1
    }

    // --- Background updates -----------------------------------------------
    fun scheduleUpdates(ctx: Context) {
        // KEEP leaves an already scheduled job untouched, so calling this on every start does not
        // restart its six-hour period.
        val work = PeriodicWorkRequestBuilder<UpdateWorker>(6, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "store-updates", ExistingPeriodicWorkPolicy.KEEP, work)
    }

    /** Notify once for each new version of an installed app. */
    suspend fun notifyUpdates(ctx: Context) {
        // A failed refresh is ignored and the check runs on the current or cached list. The notify
        // setting is read afterwards, so the catalog is refreshed even when notifications are off.
        refresh(ctx)
        val prefs = ctx.getSharedPreferences("store", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("notify", true)) return
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists does not duplicate it, so this can run on every
        // pass.
        nm.createNotificationChannel(
            NotificationChannel("updates", "App updates", NotificationManager.IMPORTANCE_DEFAULT))
        for (a in apps.value) {
            if (!hasUpdate(ctx, a)) continue
            // The key joins package and version code, so each new version notifies once; for
            // example, 42 notifies even after 41 was seen.
            val seen = "n:${a.pkg}:${a.versionCode}"
            if (prefs.getBoolean(seen, false)) continue
            // Using the package hash as request code and notification id keeps one intent and one
            // notification per package. A newer version replaces the older one's notification.
            val open = PendingIntent.getActivity(
                ctx, a.pkg.hashCode(),
                Intent(ctx, MainActivity::class.java).putExtra("app", a.id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val n = NotificationCompat.Builder(ctx, "updates")
                .setSmallIcon(R.drawable.ic_stat_store)
                .setContentTitle("${a.name} ${a.version} is available")
                .setContentText("Tap to update in the Serve App Store")
                .setAutoCancel(true).setContentIntent(open).build()
            // The version is marked seen only after notify succeeds, so a SecurityException leaves
            // it to be tried again on a later run.
            try { nm.notify(a.pkg.hashCode(), n); prefs.edit().putBoolean(seen, true).apply() }
            catch (e: SecurityException) { /* notifications denied */ }
        }
    }
}
