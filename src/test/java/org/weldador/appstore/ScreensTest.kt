/*
 * Checks what each screen shows for the sample catalog: the Today tab's date and categories, the
 * Apps tab's order and chips, the Updates tab with and without installed apps, search, the app
 * page and how it is opened and closed, the pill's wording for each job, and the drawing of every
 * Glyph. Vertical order is checked through top, which reads a node's position in root coordinates.
 * Tests that need installed apps or jobs set them before or during launch, and the screens are
 * expected to follow those changes.
 */
package org.weldador.appstore

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import android.graphics.Bitmap
import androidx.core.view.drawToBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Modifier
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class ScreensTest : StoreTest() {
    /**
     * Top edge of the node with this exact text; a smaller value means it sits higher on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test fun todayShowsDateFeaturedAndCategories() {
        launch().use {
            // Same pattern and Locale.US as todayHeader, so the header text must equal today's
            // date formatted here.
            compose.onNodeWithText(SimpleDateFormat("EEEE, MMMM d", Locale.US).format(Date())).assertExists()
            compose.onAllNodesWithText("Serve Notes").assertCountEquals(2)  // featured, and under Productivity
            // The Productivity heading comes before the apps listed under it.
            assertTrue(top("Productivity") < top("Serve Tasks"))
        }
    }

    @Test fun appsSortsByNameAndChipsFilter() {
        launch().use {
            compose.onNodeWithText("Apps").performClick()
            // The Apps tab sorts by name: Chess, then Notes, then Tasks.
            assertTrue(top("Serve Chess") < top("Serve Notes") && top("Serve Notes") < top("Serve Tasks"))
            compose.onNodeWithText("Games").performClick()
            // The Games chip leaves out Notes, and All brings it back.
            compose.onNodeWithText("Serve Notes").assertDoesNotExist()
            compose.onNodeWithText("All").performClick()
            compose.onNodeWithText("Serve Notes").assertExists()
        }
    }

    @Test fun updatesWithNothingInstalled() {
        launch().use {
            compose.onNodeWithText("Updates").performClick()
            // Nothing is installed, so both empty texts show: no updates and no installed apps.
            compose.onNodeWithText("All your Serve apps are up to date").assertExists()
            compose.onNodeWithText("No Serve apps installed yet").assertExists()
        }
    }

    @Test fun updatesListsUpdatesAndInstalledApps() {
        phoneHas("org.weldador.notes", 10)
        // Notes at 10 is older than the catalog's version and tasks at 201 is not, so only one
        // update is listed.
        phoneHas("org.weldador.tasks", 201)
        launch().use {
            compose.onNodeWithText("Updates").performClick()
            compose.onNodeWithText("1 available").assertExists()
            // Exact text matching leaves out the "Updates" tab, so the two nodes are Update
            // buttons: one in the update list and one on notes' installed row.
            compose.onAllNodesWithText("Update").assertCountEquals(2)
            // Tasks is installed and current, so its row offers Open.
            compose.onNodeWithText("Open").assertExists()
            compose.onAllNodesWithText("Serve Notes").assertCountEquals(2)  // the update, and installed
        }
    }

    @Test fun searchMatchesNameDeveloperOrDescriptionIgnoringCase() {
        launch().use {
            compose.onNodeWithText("Search").performClick()
            // With an empty query no results are shown.
            compose.onNodeWithText("Serve Chess").assertDoesNotExist()
            // An upper-case query must still match the chess app through its name, developer or
            // description, and must not match notes.
            compose.onNodeWithText("Apps and developers").performTextInput("PAWN")
            compose.onNodeWithText("Serve Chess").assertExists()
            compose.onNodeWithText("Serve Notes").assertDoesNotExist()
        }
    }

    @Test fun rowTapOpensThePageAndBackReturns() {
        launch().use { s ->
            compose.onNodeWithText("Serve Tasks").performClick()
            compose.onNodeWithText("A to-do list with reminders.").assertExists()
            // The Back button in the page closes it.
            compose.onNodeWithContentDescription("Back").performClick()
            compose.onNodeWithText("A to-do list with reminders.").assertDoesNotExist()
            compose.onNodeWithText("Serve Tasks").performClick()
            compose.waitForIdle()
            // The system back press must close the page too, leaving the tabs and clearing
            // openApp.
            s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText("Search").assertExists()
            s.onActivity { assertNull(it.openApp.value) }
        }
    }

    @Test fun extraOrDeepLinkOpensThePage() {
        launch(Intent(ctx, MainActivity::class.java).putExtra("app", "notes")).use {
            compose.onNodeWithText("Quick notes that stay on your phone.").assertExists()
            // The notes page shows its minimum Android version.
            compose.onNodeWithText("Android 8.0").assertExists()
        }
        // The deep link path names the app by id; launch waits for "Serve Tasks" because the tasks
        // page does not show "Serve Notes".
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/appstore/tasks")), "Serve Tasks").use {
            compose.onNodeWithText("A to-do list with reminders.").assertExists()
        }
        launch(Intent(ctx, MainActivity::class.java).putExtra("app", "gone")).use {
            // An unknown id falls back to the tabs.
            compose.onNodeWithText("Search").assertExists()
        }
    }

    @Test fun pillShowsTheJobOrTheAppsState() {
        launch().use {
            compose.onNodeWithText("Apps").performClick()
            // One sample app shows "Coming soon" and the other two show "Get".
            compose.onNodeWithText("Coming soon").assertExists()
            compose.onAllNodesWithText("Get").assertCountEquals(2)
            Repo.jobs.value = mapOf("notes" to Job.Downloading(42), "tasks" to Job.Failed("Not enough storage"))
            // A Downloading job shows its percentage, a Failed one shows its message.
            compose.onNodeWithText("42%").assertExists()
            compose.onNodeWithText("Not enough storage").assertExists()
            // Setting the map replaces it whole, so the old tasks entry goes away and notes now
            // shows Installing.
            Repo.jobs.value = mapOf("notes" to Job.Installing)
            compose.onNodeWithText("Installing").assertExists()
        }
    }

    /**
     * NATIVE graphics mode makes Robolectric draw real pixels, which the white-pixel check reads.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun everyGlyphDraws() {
        launch().use { s ->
            s.onActivity { a -> a.setContent {
                // Replaces the app's content with a grid of every Glyph, 8 to a row; the 29 glyphs
                // make rows of 8, 8, 8 and 5, each in a Box tagged with its name.
                Column { Glyph.entries.chunked(8).forEach { Row { it.forEach { g -> Box(Modifier.testTag(g.name)) { GlyphIcon(g, 24.dp) } } } } }
            } }
            compose.waitForIdle()
            lateinit var shot: Bitmap
            s.onActivity { shot = it.window.decorView.drawToBitmap() }
            for (g in Glyph.entries) {
                val r = compose.onNodeWithTag(g.name).fetchSemanticsNode().boundsInWindow
                // Counts the columns in the glyph's bounds that hold at least one white pixel; a
                // glyph that drew nothing gives 0 and the failure names it.
                val white = (r.left.toInt() until r.right.toInt()).count { x ->
                    (r.top.toInt() until r.bottom.toInt()).any { y -> shot.getPixel(x, y) == android.graphics.Color.WHITE }
                }
                assertTrue(g.name, white > 0)
            }
        }
    }
}
