package org.weldador.appstore

import android.content.Context
import kotlinx.coroutines.CoroutineScope

private class ActionPillInstall(
    private val ctx: Context,
    private val app: App
) : suspend CoroutineScope.() -> Unit {
    /**
     * Suspends until Repo.install returns for the captured context and app.
     */
    override suspend operator fun invoke(p1: CoroutineScope) {
        Repo.install(ctx, app)
    }
}
