/*
 * Drives one download job from a shared link to a published media file, reporting every state
 * change through a callback. run keeps the latest DlJob in a local variable, and push replaces it
 * and notifies the caller, so each step builds on the newest state. The link is tidied and
 * resolved, then probed for metadata and for whether only watermarked formats exist. yt-dlp then
 * downloads into a per-job work directory, falling back to watermarked formats or a one-time
 * yt-dlp update on specific failures. The largest output file is published and the work directory
 * is deleted on every outcome; cancel destroys the yt-dlp process registered under the job id that
 * execute passes.
 */
package xyz.cyvaza.vidsnap

import android.content.Context
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File

object Engine {
    // Minimum age of the installed yt-dlp before a failure may trigger a self-heal update (6 hours).
    private const val SELF_HEAL_AGE_MS = 21_600_000L

    /** Run one job to completion, pushing state transitions through onUpdate. */
    fun run(context: Context, initial: DlJob, onUpdate: (DlJob) -> Unit): DlJob {
        var job = initial
        // push reassigns the captured job before notifying, so execute and the progress callback
        // always read the newest state rather than initial.
        fun push(j: DlJob): DlJob { job = j; onUpdate(job); return job }

        // Builds and runs one yt-dlp download into dir; it reads job when called, so it uses the
        // resolved URL and the probed title.
        fun execute(dir: File, allowWatermark: Boolean) {
            val req = YoutubeDLRequest(job.url).apply {
                addOption("--no-playlist")
                // Don't stamp the downloaded file with the server's Last-modified time.
                addOption("--no-mtime")
                addCookies(context, this)
                addOption("--user-agent", Links.BROWSER_UA)
                addOption("--retries", 5)
                addOption("--fragment-retries", 10)
                // The selector string differs with allowWatermark; see Formats.selector.
                addOption("-f", Formats.selector(job.quality, allowWatermark))
                // yt-dlp expands the fields: title cut to 60 bytes plus the id in brackets.
                // Keeping every output inside dir is what lets run pick the result afterwards.
                val template = File(dir, "%(title).60B [%(id)s].%(ext)s").absolutePath
                addOption("-o", template)
                if (job.quality.isAudio) {
                    // Audio is extracted to mp3 at 192K.
                    addOption("-x")
                    addOption("--audio-format", "mp3")
                    addOption("--audio-quality", "192K")
                } else {
                    // Merged video+audio goes into an mp4 container.
                    addOption("--merge-output-format", "mp4")
                }
            }
            // Only the yt-dlp call is retried on throttling; the request is built once.
            Links.withThrottleRetry(job.url) {
                // job.id is the process id that cancel later destroys.
                YoutubeDL.getInstance().execute(req, job.id) { progress, eta, _ ->
                    val pct = progress.coerceIn(0f, 100f)
                    if (pct >= 0f) {
                        // At 100% the status becomes PROCESSING because merging or mp3 extraction
                        // can still follow the transfer.
                        job = push(job.copy(
                            pct = pct,
                            etaSeconds = eta,
                            status = if (pct >= 100f) Status.PROCESSING else Status.DOWNLOADING
                        ))
                    }
                }
            }
        }

        job = push(job.copy(status = Status.PROBING))
        // Expand share/redirect links to the real URL first; the (possibly new) URL is persisted.
        val resolved = Links.resolveShare(Links.tidy(job.url))
        // The job is pushed only when resolution changed the URL.
        if (resolved != job.url) job = push(job.copy(url = resolved))
        // Probe: get metadata and detect whether every offered format is watermarked,
        // in which case watermarked formats are allowed from the start.
        var allowWatermark = false
        try {
            val info = Links.withThrottleRetry(job.url) {
                val preq = YoutubeDLRequest(job.url).apply {
                    addOption("--no-playlist")
                    addCookies(context, this)
                    addOption("--user-agent", Links.BROWSER_UA)
                }
                YoutubeDL.getInstance().getInfo(preq)
            }
            // A null or empty list gives false. For example, formats with ids "download" and
            // "download_addr" give true, but one clean format among them gives false.
            allowWatermark = info.formats?.let { fs -> fs.isNotEmpty() && fs.all { Formats.isWatermarked(it.formatId, it.formatNote) } } == true
            // Falls back to fulltitle when title is null or blank; a missing uploader becomes an
            // empty string.
            val caption = info.title.orEmpty().ifBlank { info.fulltitle.orEmpty() }
            val author = info.uploader.orEmpty()
            job = push(job.copy(title = caption, uploader = author))
        } catch (c: YoutubeDL.CanceledException) {
            // Returning here happens before the work directory exists, so there is nothing to
            // clean up.
            return push(job.copy(status = Status.CANCELED))
        } catch (e: Throwable) {
            // A failed probe is not fatal; the download itself reports any error.
        }

        val dir = File(context.getExternalFilesDir(null), "work/${job.id}").apply { mkdirs() }
        try {
            try {
                execute(dir, allowWatermark)
            } catch (e: Throwable) {
                // The watermark fallback runs only once; a failure of that retry goes to the outer
                // handlers.
                if (isFormatUnavailable(e) && !allowWatermark) {
                    // No clean format was offered: retry with watermarked formats allowed.
                    execute(dir, true)
                    allowWatermark = true
                } else {
                    // Self-heal: update yt-dlp once when the extractor looks stale, then retry.
                    if (!looksLikeStaleExtractor(e) || !Ytdl.isDue(context, SELF_HEAL_AGE_MS)) throw e
                    // The status shows PROBING while yt-dlp updates, and the retry keeps the same
                    // allowWatermark.
                    push(job.copy(status = Status.PROBING))
                    Ytdl.updateBlocking(context)
                    execute(dir, allowWatermark)
                }
            }
            // Progress is forced to 100 even if the last callback reported less.
            job = push(job.copy(status = Status.PROCESSING, pct = 100f))

            // Pick the largest regular file in the work dir (that should be the media).
            val file = dir.walkTopDown()
                .filter { it.isFile }
                .maxByOrNull { it.length() }
                ?: error("the download produced no file")

            val saved = MediaExport.publish(context, file, job.quality.isAudio)
            // watermarked records whether watermarked formats were permitted for the finished
            // download.
            return push(job.copy(
                status = Status.DONE,
                pct = 100f,
                etaSeconds = -1,
                fileName = saved.displayName,
                fileUri = saved.uri.toString(),
                fileSize = saved.size,
                watermarked = allowWatermark
            ))
        } catch (c: YoutubeDL.CanceledException) {
            return push(job.copy(status = Status.CANCELED))
        } catch (c: InterruptedException) {
            // An interrupted thread is reported the same way as an explicit cancel.
            return push(job.copy(status = Status.CANCELED))
        } catch (c: Throwable) {
            return push(job.copy(status = Status.ERROR, error = friendlyError(c)))
        } finally {
            // finally runs after every return and exception, so the work files are removed after
            // publish or after any failure.
            dir.deleteRecursively()
        }
    }

    private fun addCookies(context: Context, req: YoutubeDLRequest) {
        val cookies = CookieJar.file(context)
        // A missing or empty cookie file adds no option, and the request runs without cookies.
        if (cookies.isFile && cookies.length() > 0) {
            req.addOption("--cookies", cookies.absolutePath)
        }
    }

    fun cancel(id: String) {
        // runCatching swallows any failure, for example for an id with no running process.
        runCatching { YoutubeDL.getInstance().destroyProcessById(id) }
    }

    /**
     * Private-content messages are checked first and never count as stale, and throttle messages
     * always count; otherwise the message must contain a known parse failure.
     */
    internal fun looksLikeStaleExtractor(t: Throwable): Boolean {
        val m = t.message.orEmpty().lowercase()
        if (Links.isPrivate(m)) return false
        if (Links.isThrottle(m)) return true
        return m.contains("unable to extract") || m.contains("no video formats") ||
            m.contains("failed to parse json")
    }

    private fun isFormatUnavailable(t: Throwable): Boolean =
        t.message.orEmpty().contains("format is not available", ignoreCase = true)

    /**
     * For example, "ERROR: [x] Unsupported URL: …" has its prefix cut and matches "unsupported
     * url". Without "ERROR: " the whole message is kept. With a null message raw is empty, which
     * ends at the class-name case.
     */
    fun friendlyError(t: Throwable): String {
        val raw = (t.message ?: t.javaClass.simpleName)
            .substringAfter("ERROR: ", t.message.orEmpty()).trim()
        val m = raw.lowercase()
        return when {
            Links.isPrivate(m) -> "This post is private or limited to followers. Public posts download without an account; this one can't."
            Links.isThrottle(m) -> "Instagram is throttling this phone right now and answered with its login wall. " +
                "The link is fine — wait a minute and try again. (Already retried 3 times.)"
            "unsupported url" in m -> "That link isn't a supported video URL."
            "format is not available" in m -> "No downloadable video stream was offered for that quality."
            "unable to download" in m || "network" in m || "timed out" in m ->
                "Network problem reaching the post. Try again."
            // A blank message yields the exception class name; otherwise the raw text is capped at
            // 300 characters.
            raw.isBlank() -> t.javaClass.simpleName
            else -> raw.take(300)
        }
    }
}
