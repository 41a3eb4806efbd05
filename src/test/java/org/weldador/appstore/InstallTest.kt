/*
 * Drives installs end to end through the notes page and the Updates tab: a tap starts a download
 * into the cache, a PackageInstaller session is committed, and the test then answers that session
 * as the system would. PhoneSession records every commit's status receiver, and installerAnswers
 * sends one back with a status, so each test controls when and how an install ends. The checks
 * cover the job states in Repo.jobs, the text on the pill, activities the app starts and whether
 * the downloaded APK is kept or deleted.
 */
package org.weldador.appstore

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * The phone's installer, as the tests play it: Robolectric's session succeeds at once on commit, with no
 * EXTRA_STATUS; here a committed session waits for the test to answer, with a status, as the system does.
 */
@Implements(PackageInstaller.Session::class)
class PhoneSession : ShadowPackageInstaller.ShadowSession() {
    /**
     * Keeping the receiver instead of finishing leaves the session open until installerAnswers
     * replies to it.
     */
    @Implementation override fun commit(statusReceiver: IntentSender) { committed += statusReceiver }
    /**
     * Shared by all sessions and tests, so allowInstalls clears it before each test.
     */
    companion object { val committed = mutableListOf<IntentSender>() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneSession::class])
class InstallTest : StoreTest() {
    /**
     * The "app" extra opens MainActivity straight onto the notes page.
     */
    private val notesPage get() = Intent(ctx, MainActivity::class.java).putExtra("app", "notes")
    /**
     * Where the downloaded APK for notes version 12 sits; tests check it is deleted after success
     * or failure and kept while the user must confirm.
     */
    private val apk get() = File(ctx.cacheDir, "apks/notes-12.apk")

    @Before fun allowInstalls() {
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        PhoneSession.committed.clear()
    }

    /**
     * watch runs on every poll, between idle passes, so a test can sample short-lived states that
     * are gone by the time the commit shows.
     */
    private fun tapUntilCommitted(label: String, watch: () -> Unit = {}) {
        compose.onNodeWithText(label).performClick()
        waitUntil { watch(); PhoneSession.committed.isNotEmpty() }
    }

    private fun installerAnswers(status: Int, extras: Intent = Intent()) {
        // removeLast answers the newest commit; sending the IntentSender delivers the extras to
        // the app's status receiver, and waitForIdle lets the UI show the result.
        PhoneSession.committed.removeLast().sendIntent(ctx, 0, extras.putExtra(PackageInstaller.EXTRA_STATUS, status), null, null)
        compose.waitForIdle()
    }

    @Test fun installSucceeds() {
        val seen = mutableSetOf<Job?>()
        launch(notesPage).use {
            // Downloading lasts only until the commit, so it is collected while polling rather
            // than checked afterwards.
            tapUntilCommitted("Get") { seen += Repo.jobs.value["notes"] }
            waitFor("Installing")
            assertTrue(seen.any { it is Job.Downloading } && apk.exists())
            // The phone now reports version 12, as it would after a real install, so the page can
            // show "Open" once success arrives.
            phoneHas("org.weldador.notes", 12)
            installerAnswers(PackageInstaller.STATUS_SUCCESS)
            waitFor("Open")
            assertFalse(apk.exists() || "notes" in Repo.jobs.value)
        }
    }

    @Test fun downloadWithTheWrongHashFails() {
        // The served file no longer matches the catalog's hash for notes, so the download must be
        // rejected and nothing committed.
        StoreStub.write("appstore/apks/notes.apk", "not the published file")
        launch(notesPage).use {
            compose.onNodeWithText("Get").performClick()
            waitFor("Download check failed. Try again.")
            assertFalse(apk.exists())
        }
    }

    @Test fun failedSessionShowsItsWordingAndTapRetries() {
        launch(notesPage).use {
            tapUntilCommitted("Get")
            installerAnswers(PackageInstaller.STATUS_FAILURE_STORAGE)
            waitFor("Not enough storage")
            // The failed pill carries the error text and tapping it retries, which leads to a
            // second commit.
            tapUntilCommitted("Not enough storage")
            installerAnswers(PackageInstaller.STATUS_FAILURE,
                Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INVALID_APK"))
            // With plain STATUS_FAILURE the installer's own message is shown as it came.
            waitFor("INSTALL_FAILED_INVALID_APK")
            assertFalse(apk.exists())
        }
    }

    @Test fun pendingUserActionOpensTheConfirmScreen() {
        launch(notesPage).use {
            tapUntilCommitted("Get")
            installerAnswers(PackageInstaller.STATUS_PENDING_USER_ACTION,
                Intent().putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")))
            val confirm = shadowOf(ctx).nextStartedActivity
            assertEquals("android.content.pm.action.CONFIRM_INSTALL", confirm.action)
            // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a context that
            // is not an Activity; the APK stays because the install is not over yet.
            assertTrue(confirm.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0 && apk.exists())
        }
    }

    @Test fun updateAllInstallsEachUpdate() {
        phoneHas("org.weldador.notes", 10)
        phoneHas("org.weldador.tasks", 200)
        launch().use {
            compose.onNodeWithText("Updates").performClick()
            compose.onNodeWithText("Update All").performClick()
            // Both installed versions are older than the catalog's, so Update All commits one
            // session each.
            waitUntil { PhoneSession.committed.size == 2 }
            assertEquals(listOf("org.weldador.notes", "org.weldador.tasks"),
                ctx.packageManager.packageInstaller.allSessions.sortedBy { it.sessionId }.map { it.appPackageName })
        }
    }

    @Test fun withoutThePermissionTheSettingOpensAndNothingDownloads() {
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(false)
        launch(notesPage).use {
            compose.onNodeWithText("Get").performClick()
            compose.waitForIdle()
            val setting = shadowOf(ctx).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.action)
            assertEquals(Uri.parse("package:org.weldador.appstore"), setting.data)
            // No job was added, so no download started while the setting was open.
            assertTrue(Repo.jobs.value.isEmpty())
        }
    }

    @Test fun openStartsTheAppsLaunchIntent() {
        phoneHas("org.weldador.notes", 12)
        val main = ComponentName("org.weldador.notes", "org.weldador.notes.Main")
        shadowOf(ctx.packageManager).addActivityIfNotPresent(main)
        shadowOf(ctx.packageManager).addIntentFilterForActivity(main,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        launch(notesPage).use {
            compose.onNodeWithText("Open").performClick()
            compose.waitForIdle()
            assertEquals(main, shadowOf(ctx).nextStartedActivity.component)
        }
    }
}
