package org.weldador.appstore

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.Socket
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/**
 * Runs the store server stand-in (stubs/StoreServer.java) as its own process, serving target/store, a fresh
 * copy of stubs/store that a test may change. It is stopped when the test JVM exits.
 */
object StoreStub {
    val root = File("target/store")

    /** Robolectric loads this object once per sandbox: the test JVM's child process is the one server. */
    fun start() {
        root.deleteRecursively()
        File("stubs/store").copyRecursively(root)
        if (ProcessHandle.current().children().anyMatch { it.isAlive }) return
        val server = ProcessBuilder("java", "stubs/StoreServer.java", root.path).inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        repeat(200) {
            try { Socket("127.0.0.1", 443).close(); return } catch (e: Exception) { Thread.sleep(100) }
        }
        error("the store stand-in did not start")
    }

    fun stop() = ProcessHandle.current().children().forEach { it.destroy(); it.onExit().join() }

    fun write(path: String, text: String) = File(root, path).writeText(text)
}

/** What the tests share: the stand-in, an empty Repo, MainActivity launched as Android would, the phone's apps. */
abstract class StoreTest {
    @get:Rule val compose = createEmptyComposeRule()
    val ctx: Application = ApplicationProvider.getApplicationContext()

    @Before fun startStore() {
        StoreStub.start()
        Repo.apps.value = emptyList()
        Repo.jobs.value = emptyMap()
    }

    /** Launches MainActivity and waits until the catalog shows. */
    fun launch(intent: Intent = Intent(ctx, MainActivity::class.java), shows: String = "Serve Notes") =
        ActivityScenario.launch<MainActivity>(intent).also { waitFor(shows) }

    /** Waits until cond holds, running the main looper meanwhile as the phone would. */
    fun waitUntil(cond: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); cond() }

    fun waitFor(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    fun phoneHas(pkg: String, versionCode: Long) = shadowOf(ctx.packageManager).installPackage(
        PackageInfo().apply { packageName = pkg; longVersionCode = versionCode })
}
