/*
 * Checks the update check that runs in the background: MainActivity schedules it as unique work,
 * and UpdateWorker posts one notification per new version unless the "notify" preference is off.
 * The worker runs directly through TestListenableWorkerBuilder rather than through WorkManager's
 * schedule.
 */
package org.weldador.appstore

import android.app.NotificationManager
import androidx.compose.ui.test.onNodeWithText
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdatesTest : StoreTest() {
    /**
     * All notifications posted so far, as Robolectric's NotificationManager records them.
     */
    private val posted get() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * doWork runs to the end inside runBlocking, and anything but success fails the test.
     */
    private fun runWorker() = assertEquals(ListenableWorker.Result.success(),
        runBlocking { TestListenableWorkerBuilder<UpdateWorker>(ctx).build().doWork() })

    @Test fun startingTheActivityEnqueuesTheWorkOnce() {
        // Recreating the activity runs its start again, yet the unique work "store-updates" must
        // still have one entry.
        launch().use { it.recreate() }
        assertEquals(1, WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("store-updates").get().size)
    }

    @Test fun workerNotifiesEachNewVersionOnceAndTheNotificationOpensItsPage() {
        phoneHas("org.weldador.notes", 10)
        runWorker()
        val n = posted.single()
        assertEquals("Serve Notes 1.2.0 is available", n.extras.getString("android.title"))
        assertEquals(R.drawable.ic_stat_store, n.smallIcon.resId)
        ctx.getSystemService(NotificationManager::class.java).cancelAll()
        // The notifications were cancelled and the worker runs again, but a version already
        // notified is not posted a second time.
        runWorker()
        assertEquals(0, posted.size)
        // The content intent's saved Intent is launched as the tap would launch it, and must open
        // the notes page.
        launch(shadowOf(n.contentIntent).savedIntent).use {
            compose.onNodeWithText("Quick notes that stay on your phone.").assertExists()
        }
    }

    @Test fun noNotificationWhenTurnedOff() {
        phoneHas("org.weldador.notes", 10)
        // With "notify" set to false, the worker still succeeds but posts nothing.
        ctx.getSharedPreferences("store", 0).edit().putBoolean("notify", false).commit()
        runWorker()
        assertEquals(0, posted.size)
    }
}
