/*
 * Turns the system installer's status broadcast into one Repo.finished(id, success, message) call,
 * keyed by the "id" extra. On success or failure, the staged file named by the "file" extra is
 * deleted first. When user action is pending, the confirmation screen is launched instead and
 * nothing is reported, unless that launch throws.
 */
package org.weldador.appstore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File

/** Callback from the system installer telling how an install ended. */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Without an id, nothing can be reported, so the broadcast is ignored.
        val id = intent.getStringExtra("id") ?: return
        // A missing status defaults to STATUS_FAILURE, which falls into the failure branch.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_SUCCESS -> {
                // The file is deleted only on a final outcome. While user action is pending, it is
                // kept.
                intent.getStringExtra("file")?.let { File(it).delete() }
                Repo.finished(id, true, null)
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Let the user confirm the install in the system installer.
                intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let {
                    // NEW_TASK is required to start an activity from a receiver's non-activity
                    // context.
                    try { ctx.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    catch (e: Exception) { Repo.finished(id, false, "Could not open the installer") }
                }
            }
            else -> {
                intent.getStringExtra("file")?.let { File(it).delete() }
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                // Known failure codes get fixed wording. Any other code uses the system's message,
                // or "Not installed" if there is none.
                val nice = when (status) {
                    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "Not compatible with this phone"
                    PackageInstaller.STATUS_FAILURE_CONFLICT ->
                        "A different copy of this app is installed. Uninstall it first."
                    PackageInstaller.STATUS_FAILURE_STORAGE -> "Not enough storage"
                    PackageInstaller.STATUS_FAILURE_BLOCKED ->
                        "Blocked by the phone (Play Protect or a security setting)"
                    PackageInstaller.STATUS_FAILURE_ABORTED -> "Install cancelled"
                    else -> msg ?: "Not installed"
                }
                Repo.finished(id, false, nice)
            }
        }
    }
}
