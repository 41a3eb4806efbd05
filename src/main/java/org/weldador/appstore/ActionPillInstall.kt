/*
 * Binds a context and an app so that invoking this object runs Repo.install for that app.
 */
package org.weldador.appstore

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class ActionPillInstall(
    private val ctx: Context,
    private val app: App
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        Repo.install(ctx, app)
    }
}
