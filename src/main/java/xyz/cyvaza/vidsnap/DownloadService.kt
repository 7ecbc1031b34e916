package xyz.cyvaza.vidsnap

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking

/**
 * Foreground service that runs the queued downloads, with a visible notification while
 * work is outstanding.
 *
 * Downloads run on a thread pool of two, and the notification shows how many jobs are
 * unfinished plus the progress of the active one.
 */
class DownloadService : Service() {

    private val pool = Executors.newFixedThreadPool(2)
    private val outstanding = AtomicInteger(0)
    @Volatile private var inForeground = false
    private var lastStartId = 0

    override fun onCreate() {
        super.onCreate()
        ensureChannel(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Promote immediately, before branching, so the startForegroundService contract is
        // honoured on every path.
        promoteToForeground()
        lastStartId = startId

        when (intent?.action) {
            ACTION_ENQUEUE -> {
                val urls = intent.getStringArrayListExtra(EXTRA_URLS).orEmpty()
                val quality = runCatching {
                    // An unknown or missing quality name falls back to BEST instead of failing the
                    // whole batch.
                    Quality.valueOf(intent.getStringExtra(EXTRA_QUALITY) ?: Quality.BEST.name)
                }.getOrDefault(Quality.BEST)
                for (url in urls) submit(url, quality)
                // A batch that arrived empty is a no-op; release the foreground promotion.
                if (urls.isEmpty()) stopIfIdle()
            }
            ACTION_CANCEL -> {
                val jobId = intent.getStringExtra(EXTRA_JOB_ID)
                if (jobId != null) {
                    Engine.cancel(jobId)
                    val job = JobStore.get(jobId)
                    // Only a job still in the store is marked CANCELED; an unknown id just cancels
                    // in the engine and checks for idleness.
                    if (job != null) JobStore.put(job.copy(status = Status.CANCELED))
                }
                stopIfIdle()
            }
            else -> stopIfIdle()
        }
        // Not sticky: after the process is killed queued URLs are not redelivered, since they live
        // only in the intent.
        return START_NOT_STICKY
    }

    private fun submit(url: String, quality: Quality) {
        // Twelve characters of a random UUID, the first eight hex digits, a hyphen and three more,
        // keep ids short; the same id is what ACTION_CANCEL later looks up.
        val id = UUID.randomUUID().toString().take(12)
        val job = DlJob(id = id, url = Links.tidy(url), quality = quality)
        JobStore.add(job)
        // Counted before the task is queued, so a stopIfIdle() from another worker finishing in
        // between never sees zero and stops the service under a pending job.
        outstanding.incrementAndGet()
        pool.execute {
            try {
                // Each worker blocks its own pool thread on readiness; with two threads, at most
                // two jobs wait here while the rest stay queued.
                val ready = runBlockingReady()
                if (!ready) {
                    JobStore.put(job.copy(
                        status = Status.ERROR,
                        error = "Runtime failed to start" + (Ytdl.initError?.let { ": $it" } ?: "")
                    ))
                    return@execute
                }
                // A job canceled while it waited in the queue stays canceled and never starts.
                if (JobStore.get(id)?.status == Status.CANCELED) return@execute
                Engine.run(this, job) { updated ->
                    JobStore.put(updated)
                    updateNotification()
                }
            } catch (t: Throwable) {
                Log.e(TAG, "job failed", t)
                JobStore.put(job.copy(status = Status.ERROR, error = Engine.friendlyError(t)))
            } finally {
                // Runs on every exit, including the early return when the runtime is not ready, so
                // the count cannot stay above zero and keep the service alive.
                outstanding.decrementAndGet()
                updateNotification()
                // On the main thread, so the count is never read while an enqueue is being handled.
                Handler(Looper.getMainLooper()).post { stopIfIdle() }
            }
        }
    }

    /** Blocks the calling worker thread until the download runtime reports whether it is ready. */
    private fun runBlockingReady(): Boolean = runBlocking { Ytdl.ensureReady(applicationContext) }

    /** Enter the foreground if not already there. Wrapped in runCatching because
     *  startForeground() can throw when the OS does not allow it. The actual download can
     *  still proceed; we just won't show a notification for it. */
    private fun promoteToForeground() {
        if (inForeground) return
        runCatching {
            val n = buildNotification()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android Q the foreground type must be passed and match the type declared
                // for this service.
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(NOTIF_ID, n)
            }
            inForeground = true
        }.onFailure { Log.w(TAG, "could not enter foreground; continuing in background", it) }
    }

    private fun buildNotification(): Notification {
        val jobs = JobStore.jobs.value.filterNot { it.finished }
        // Prefers the job actually downloading; otherwise the first unfinished one, which may
        // still be waiting in the pool.
        val active = jobs.firstOrNull { it.status == Status.DOWNLOADING } ?: jobs.firstOrNull()
        val title = when {
            // With no unfinished jobs left but the service not yet stopped, the notification still
            // needs a title.
            jobs.isEmpty() -> "Finishing up"
            jobs.size == 1 -> "Downloading"
            else -> "Downloading ${jobs.size} videos"
        }
        val text = active?.displayName?.take(60) ?: ""
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across every rebuild of
        // the notification.
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .apply {
                // Progress is truncated to a whole percent, so 0.6 shows as 0 and keeps the
                // indeterminate spinner until a full percent is reached.
                val pct = (active?.pct ?: 0f).toInt()
                if (active?.status == Status.DOWNLOADING && pct > 0) {
                    setProgress(100, pct, false)
                } else {
                    setProgress(0, 0, true)  // indeterminate spinner
                }
            }
            .build()
    }

    /**
     * Refresh the existing notification in place. Guarded by [inForeground] and
     * areNotificationsEnabled() so nothing is posted outside the foreground or when the
     * user has blocked notifications.
     */
    private fun updateNotification() {
        if (!inForeground) return
        runCatching {
            val mgr = NotificationManagerCompat.from(this)
            if (mgr.areNotificationsEnabled()) mgr.notify(NOTIF_ID, buildNotification())
        }.onFailure { Log.w(TAG, "notification update failed", it) }
    }

    private fun stopIfIdle() {
        // Reached from both onStartCommand and every worker's finally block, always on the main
        // thread; only a zero count of outstanding jobs stops the service, so the last job to
        // finish is the one that tears it down, unless a newer start has arrived since.
        if (outstanding.get() == 0) {
            // STOP_FOREGROUND_REMOVE also takes the ongoing notification down, so nothing lingers
            // after the last job.
            stopForeground(STOP_FOREGROUND_REMOVE)
            inForeground = false
            stopSelf(lastStartId)
        }
    }

    override fun onDestroy() {
        // shutdownNow interrupts running workers, so a download still in progress when the service
        // is destroyed is cut short.
        pool.shutdownNow()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "VidSnapService"
        const val CHANNEL_ID = "downloads"
        const val NOTIF_ID = 1001
        private const val ACTION_ENQUEUE = "xyz.cyvaza.vidsnap.ENQUEUE"
        private const val ACTION_CANCEL = "xyz.cyvaza.vidsnap.CANCEL"
        private const val EXTRA_URLS = "urls"
        private const val EXTRA_QUALITY = "quality"
        private const val EXTRA_JOB_ID = "job_id"

        /** Enqueue one or more URLs at the given quality. Hands off to the foreground service. */
        fun enqueue(context: Context, urls: List<String>, quality: Quality) {
            // Skips starting the service at all; an empty batch would only promote and immediately
            // stop it.
            if (urls.isEmpty()) return
            val i = Intent(context, DownloadService::class.java).apply {
                action = ACTION_ENQUEUE
                putStringArrayListExtra(EXTRA_URLS, ArrayList(urls))
                putExtra(EXTRA_QUALITY, quality.name)
            }
            ContextCompat.startForegroundService(context, i)
        }

        fun cancel(context: Context, jobId: String) {
            val i = Intent(context, DownloadService::class.java).apply {
                action = ACTION_CANCEL
                putExtra(EXTRA_JOB_ID, jobId)
            }
            // A plain start here; if the service is not running, onStartCommand still promotes and
            // then stops once idle.
            context.startService(i)
        }

        fun ensureChannel(context: Context) {
            // Channels exist only from Android O; earlier versions post without one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val channel = NotificationChannel(
                CHANNEL_ID, "Downloads",
                NotificationManager.IMPORTANCE_LOW,  // quiet; no sound or pop-up per progress tick
            ).apply { description = "Progress of video downloads" }
            context.getSystemService(NotificationManager::class.java)
                ?.createNotificationChannel(channel)
        }
    }
}
