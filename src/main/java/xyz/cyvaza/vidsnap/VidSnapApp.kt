package xyz.cyvaza.vidsnap

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

open class VidSnapApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs on the main thread during application start.
        DownloadService.ensureChannel(this)
        // Warm the engine, then auto-update it when an update is due.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // Both calls run in order on one IO coroutine, so the update check starts only after
            // ensureReady returns, and onCreate never waits.
            Ytdl.ensureReady(applicationContext)
            Ytdl.autoUpdateIfDue(applicationContext)
        }
    }
}
