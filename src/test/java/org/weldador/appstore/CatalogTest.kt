/*
 * Checks how Repo loads the catalog from the local store server and falls back to the copy cached
 * in the "store" preferences, how it turns raw JSON entries into apps with defaults, and how it
 * keeps icons in memory. Every test starts from the empty lists and the fresh server folder that
 * StoreTest sets up, so a StoreStub.write or stop lasts only for that test.
 */
package org.weldador.appstore

import android.graphics.Bitmap
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.core.view.drawToBitmap
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class CatalogTest : StoreTest() {
    /**
     * Mode 0 is MODE_PRIVATE, and the file is the one whose "catalog" key the tests check and
     * preset.
     */
    private val prefs get() = ctx.getSharedPreferences("store", 0)

    /** Also the README's start: MainActivity on the Today tab with the sample catalog, shown in target/today.png. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun resumeLoadsCatalogAndTodayShowsIt() {
        launch().use { s ->
            assertEquals(listOf("notes", "tasks", "chess"), Repo.apps.value.map { it.id })
            compose.onNodeWithText("Serve Tasks").assertExists()
            // A successful refresh leaves the raw catalog text cached under "catalog".
            assertNotNull(prefs.getString("catalog", null))
            s.onActivity { a ->
                File("target/today.png").outputStream().use { a.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }

    @Test fun offlineFillsOnlyAnEmptyListFromTheCache() {
        prefs.edit().putString("catalog", """{"apps":[{"id":"old","name":"Old"}]}""").commit()
        // This kills the server's process, so the next refresh cannot reach it; StoreTest's
        // @Before starts a new one for the next test.
        StoreStub.stop()
        assertFalse(runBlocking { Repo.refresh(ctx) })
        // The list was empty, so the failed refresh filled it from the cached "old" entry.
        assertEquals(listOf("old"), Repo.apps.value.map { it.id })
        // With the list no longer empty, the next offline refresh must keep "live" rather than
        // reload "old" from the cache.
        Repo.apps.value = Repo.parse("""{"apps":[{"id":"live"}]}""")
        runBlocking { Repo.refresh(ctx) }
        assertEquals(listOf("live"), Repo.apps.value.map { it.id })
    }

    @Test fun catalogThatDoesNotParseKeepsTheList() {
        runBlocking { Repo.refresh(ctx) }
        // The first refresh loaded the three sample apps, and this overwrites the catalog so the
        // next refresh gets a body that does not parse.
        StoreStub.write("appstore/catalog.json", "<html>maintenance</html>")
        assertFalse(runBlocking { Repo.refresh(ctx) })
        assertEquals(3, Repo.apps.value.size)
    }

    @Test fun parseDefaults() {
        // Blank strings, the string "null" and JSON null all come back as null fields, and the
        // entry with an empty id is dropped, which is why single() finds one app.
        val a = Repo.parse("""{"apps":[{"id":"x","icon":"","apk":"null","sha256":null,"minAndroid":"","kind":"null"},
            {"id":"","name":"no id"}]}""").single()
        assertEquals("Apps", a.category)
        assertEquals("Example Developer", a.developer)
        assertEquals(listOf(null, null, null, null, null), listOf(a.icon, a.apk, a.sha256, a.minAndroid, a.kind))
        assertFalse(a.available)
    }

    @Test fun iconLoadsOnceAndMissingOneKeepsThePlaceholder() {
        val icon = runBlocking { Repo.icon("/appstore/icons/notes.png") }
        assertEquals(48, icon!!.width)
        File(StoreStub.root, "appstore/icons/notes.png").delete()
        // The file is gone, so getting back the very same Bitmap shows the second call was
        // answered from memory.
        assertSame(icon, runBlocking { Repo.icon("/appstore/icons/notes.png") })
        assertNull(runBlocking { Repo.icon("/appstore/icons/missing.png") })
        StoreStub.write("appstore/catalog.json", """{"apps":[{"id":"m","name":"M","icon":"/appstore/icons/missing.png"}]}""")
        // launch waits for the name "M"; no node described as "M" means no icon image was drawn
        // for the missing file.
        launch(shows = "M").use { compose.onNodeWithContentDescription("M").assertDoesNotExist() }
    }
}
