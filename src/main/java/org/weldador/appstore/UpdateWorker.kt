package org.weldador.appstore

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

// Background worker that notifies about available app updates.
class UpdateWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        Repo.notifyUpdates(applicationContext)
        // Never requests a retry; an exception from notifyUpdates fails this run instead.
        return Result.success()
    }
}
