package xyz.cyvaza.vidsnap

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText

import androidx.core.app.NotificationCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Links become jobs that the library's yt-dlp downloads for real from a local server, through
 * the app's own classes: MainActivity → DownloadService → Engine → YoutubeDL → MediaExport.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * An empty rule: tests that need a screen launch MainActivity themselves through
     * ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Without this, finished jobs from earlier tests would also match job() lookups for the same
     * URL.
     */
    @Before fun clearStore() = JobStore.clearFinished()

    /**
     * Throws NoSuchElementException when no job has this URL and quality, for example when the
     * intent was never delivered.
     */
    private fun job(url: String, quality: Quality = Quality.BEST) =
        JobStore.jobs.value.first { it.url == url && it.quality == quality }

    /**
     * Enqueue, deliver, then wait. Without deliverServiceIntents the service never gets the
     * intent, and await times out after its default two minutes.
     */
    private fun run(urls: List<String>, quality: Quality) {
        DownloadService.enqueue(app, urls, quality)
        Host.deliverServiceIntents(app)
        Host.await { urls.all { job(it, quality).finished } }
    }

    @Test fun sharedTextWithTwoLinksSavesBothAndFlagsTheWatermarkedOne() {
        val clean = Host.url("/clip.mp4")
        val marked = Host.url("/wm/clip.mp4")
        // Both links sit in one text and the second is followed by a period, so extraction has to
        // trim it for job(marked) to match.
        val share = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND)
            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look $clean and $marked.")
        ActivityScenario.launch<MainActivity>(share).use {
            Host.deliverServiceIntents(app)
            // Waits through the compose rule rather than Host.await, so the activity's UI keeps
            // running while the downloads go on.
            compose.waitUntil(120_000) { job(clean).finished && job(marked).finished }
            for (url in listOf(clean, marked)) {
                val done = job(url)
                // Passing done.error as the message shows the job's error text whenever the status
                // is not DONE.
                assertEquals(done.error, Status.DONE, done.status)
                assertTrue(done.fileName!!.endsWith(".mp4"))
                // The saved copy must have exactly the served clip's length, so BEST stores the
                // bytes without conversion.
                assertEquals(Host.clip.length(), Host.saved("Movies/VidSnap", done.fileName!!).length())
                assertEquals(Host.clip.length(), done.fileSize)
            }
            assertFalse(job(clean).watermarked)
            // The /wm/ path serves the same clip typed video/download, and the job must be flagged
            // as watermarked.
            assertTrue(job(marked).watermarked)
            // The newest card, on top: name, size, folder and the watermark line.
            val warning = "Only a watermarked version exists for this post."
            // Exactly one node holds the warning: only the marked job's card shows it.
            compose.waitUntil(5_000) { compose.onAllNodesWithText(warning).fetchSemanticsNodes().size == 1 }
            // A card line starts with the file name and then " · "; [0] takes the first match.
            compose.onAllNodesWithText("${job(marked).fileName} · ", substring = true)[0].assertExists()
            compose.onAllNodesWithText("Movies/VidSnap")[0].assertExists()
        }
    }

    @Test fun mp3QualitySavesAnMp3UnderMusic() {
        val url = Host.url("/clip.mp4")
        // The same clip as in the first test, but with MP3 quality it must land in Music/VidSnap
        // under an .mp3 name.
        run(listOf(url), Quality.MP3)
        val done = job(url, Quality.MP3)
        assertEquals(done.error, Status.DONE, done.status)
        val file = Host.saved("Music/VidSnap", done.fileName!!)
        assertTrue(file.name.endsWith(".mp3") && file.length() > 0)
        // fileSize must be the size of the exported MP3, not of the served clip.
        assertEquals(file.length(), done.fileSize)
    }

    @Test fun missingPostEndsInFriendlyErrorAndFailedUpdateIsRetriedInAnHour() {
        val url = Host.url("/missing.mp4")
        // Host's server answers /missing.mp4 with 404.
        run(listOf(url), Quality.BEST)
        assertEquals(Status.ERROR, job(url).status)
        // A 404 is expected to give the network message, not a wording about a missing post.
        assertEquals("Network problem reaching the post. Try again.", job(url).error)
        // The daily check that the app started at launch has failed: no internet here.
        Host.await { Ytdl.lastCheckedAt(app) > 0 }
        // After a failed check, the check is not due under the default age but is already due
        // under a 22-hour one.
        assertFalse(Ytdl.isDue(app))
        assertTrue(Ytdl.isDue(app, maxAgeMs = 22 * 3_600_000L))
        // A direct update has no network here either, and must report the failure as text instead
        // of throwing.
        assertTrue(runBlocking { Ytdl.update(app) }.startsWith("Update failed"))
    }

    @Test fun downloadsSendTheSavedCookiesOnlyWhileTheFileHoldsAny() {
        val cookies = CookieJar.file(app)
        // A Netscape-format cookie file holding one cookie for 127.0.0.1. The server records each
        // Cookie header it receives in Host.hits.
        cookies.writeText("# Netscape HTTP Cookie File\n127.0.0.1\tFALSE\t/\tFALSE\t4102444800\tsid\ts3cret\n")
        run(listOf(Host.url("/clip.mp4?signed=1")), Quality.BEST)
        // An empty file counts as holding no cookies, so the next download must send none.
        cookies.writeText("")
        run(listOf(Host.url("/clip.mp4?signed=0")), Quality.BEST)
        assertTrue(Host.hits.any { it == "/clip.mp4?signed=1 sid=s3cret" })
        // getFirst gives null when no Cookie header was sent, and Host writes it as the word null.
        assertTrue(Host.hits.any { it == "/clip.mp4?signed=0 null" })
        assertFalse(Host.hits.any { it.startsWith("/clip.mp4?signed=0") && "s3cret" in it })
    }

    @Test fun cancelEndsDownloadingAndQueuedJobsAndTheNotificationFollowsTheQueue() {
        // /slow/ paths stream a kilobyte every 150 ms, so each download lasts long enough to be
        // canceled while it runs.
        val urls = (1..3).map { Host.url("/slow/$it.mp4") }
        DownloadService.enqueue(app, urls, Quality.BEST)
        Host.deliverServiceIntents(app)
        // The test expects two jobs in progress and the third still queued. pct > 0 makes sure
        // bytes have arrived before canceling.
        Host.await { urls.take(2).all { job(it).status == Status.DOWNLOADING && job(it).pct > 0f } }
        assertEquals(Status.QUEUED, job(urls[2]).status)

        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val n = nm.getNotification(DownloadService.NOTIF_ID)
        // The title counts all three jobs, including the queued one.
        assertEquals("Downloading 3 videos", n.extras.getString(NotificationCompat.EXTRA_TITLE))
        // The text names one of the two active jobs.
        assertTrue(n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString() in urls.take(2).map { job(it).displayName })
        assertTrue(n.extras.getInt(NotificationCompat.EXTRA_PROGRESS) > 0)
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)

        // Cancels the queued job first, then a running one; both intents are delivered in one pass
        // below.
        DownloadService.cancel(app, job(urls[2]).id)
        DownloadService.cancel(app, job(urls[0]).id)
        Host.deliverServiceIntents(app)
        Host.await { urls.all { job(it).finished } }
        assertEquals(Status.CANCELED, job(urls[0]).status)
        assertEquals(Status.DONE, job(urls[1]).status)
        assertEquals(Status.CANCELED, job(urls[2]).status)
        // The queued job was canceled before it started, so the server never saw a request for it.
        assertFalse(Host.hits.any { it.startsWith("/slow/3") })
        // Once no job is active, the notification is expected to be removed.
        Host.await { nm.getNotification(DownloadService.NOTIF_ID) == null }
    }
}
