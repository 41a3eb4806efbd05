package org.weldador.appstore

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    val openApp = mutableStateOf<String?>(null)   // deep-link target

    override fun onCreate(b: Bundle?) {
        super.onCreate(b); enableEdgeToEdge()
        // The "app" extra wins over the data URI's last path segment; the value is null when both
        // are absent.
        openApp.value = intent.getStringExtra("app") ?: intent.data?.lastPathSegment
        Repo.scheduleUpdates(this)
        setContent { ServeTheme { StoreApp(openApp) } }
    }
    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        (i.getStringExtra("app") ?: i.data?.lastPathSegment)?.let { openApp.value = it }
    }

    override fun onResume() {
        super.onResume()
        Repo.tick.value += 1
        // lifecycleScope cancels this refresh if the activity is destroyed first.
        lifecycleScope.launch { Repo.refresh(this@MainActivity) }
    }
}
