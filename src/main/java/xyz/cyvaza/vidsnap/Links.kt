/*
 * Cleans up shared links and classifies download failures by their error text. tidy strips
 * tracking query params from Instagram URLs, and resolveShare follows a /share/ redirect chain
 * with a HEAD request before tidying where it lands. isPrivate and isThrottle match lowercase
 * substrings of an error message. withThrottleRetry relies on isThrottle to decide whether a
 * failed Instagram call is tried again.
 */
package xyz.cyvaza.vidsnap

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/** Link clean-up and download-error classification helpers. */
object Links {

    /** Query params that make otherwise-identical Instagram URLs for the same post compare unequal. */
    private val TRACKING = setOf(
        "igsh", "igshid",          // per-share ids
        "img_index",               // carousel slide index, not part of which post it is
        "stkn",
        "utm_source", "utm_medium", "utm_campaign", "utm_content",
    )

    /** A desktop Chrome UA, used to follow a share link's redirects and by every yt-dlp call. */
    const val BROWSER_UA =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/140.0.0.0 Safari/537.36"

    /** Trims the link and, for Instagram URLs, strips the tracking query params. Anything else passes through trimmed. */
    fun tidy(raw: String): String {
        val text = raw.trim()
        if (Formats.platformOf(text) != Platform.INSTAGRAM) return text
        val uri = runCatching { URI(text) }.getOrNull() ?: return text
        val rawQuery = uri.rawQuery ?: return text
        // Example: a query of igsh=abc&img_index=2&foo=1 keeps only foo=1. Param names are
        // compared case-insensitively, and empty segments from "&&" are dropped.
        val kept = rawQuery.split('&').filter { param ->
            param.isNotBlank() && param.substringBefore('=').lowercase() !in TRACKING
        }.joinToString("&")
        return runCatching {
            // If every param was a tracking one, no query is added, so no bare "?" is left. The kept
            // query and the fragment are still encoded, so they are appended as they are rather than
            // quoted a second time. If rebuilding fails, the trimmed text is returned.
            URI(uri.scheme, uri.authority, uri.path, null, null).toString() +
                kept.ifBlank { null }?.let { "?$it" }.orEmpty() + uri.rawFragment?.let { "#$it" }.orEmpty()
        }.getOrNull() ?: text
    }

    /**
     * Follows a `/share/` link's redirect chain and returns the tidied final URL.
     * Any non-`/share/` URL, or one that fails to resolve, passes through untouched.
     */
    fun resolveShare(url: String): String {
        if ("/share/" !in url.lowercase()) return url
        return runCatching {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                connectTimeout = 15_000
                readTimeout = 15_000
                requestMethod = "HEAD"
                setRequestProperty("User-Agent", BROWSER_UA)
            }
            conn.connect()
            // connect() only sends the request; reading the response is what follows the redirects.
            conn.responseCode
            // After that, conn.url is the URL the redirects ended at. If it is blank, the
            // original link is kept.
            val resolved = conn.url?.toString().orEmpty()
            conn.disconnect()
            if (resolved.isNotBlank()) tidy(resolved) else url
        }.getOrDefault(url)
    }

    /** Error wording for a post that exists but won't come down: a private/followers-only account, a story, an age gate. */
    private val PRIVATE = listOf(
        "private", "only available to", "followers",
        "story", "age-restricted",
    )

    fun isPrivate(message: String?): Boolean {
        val msg = (message ?: "").lowercase()
        // This is a plain substring match on the lowercased text. A null message is treated as
        // empty and never matches.
        return PRIVATE.any { it in msg }
    }

    /** Error wording for throttle and empty-response walls, which may clear on a later attempt. */
    private val THROTTLE = listOf(
        "login required",
        "empty media response", "rate-limit", "rate limit", "requested content is not available",
        "please wait a few minutes",
        "sign in",
    )

    /** A throttle/empty-wall message worth retrying -- but never a private wall. */
    fun isThrottle(message: String?): Boolean {
        val msg = (message ?: "").lowercase()
        // A message that matches both lists, e.g. "login required: this account is private",
        // counts as private and is not retried.
        if (isPrivate(msg)) return false
        return THROTTLE.any { it in msg }
    }

    /** Run [block], retrying throttle walls for Instagram URLs only: 3 attempts, 4s then 8s apart. Non-throttle errors and non-IG URLs rethrow immediately. [sleep] is injectable. */
    fun <T> withThrottleRetry(url: String, sleep: (Long) -> Unit = Thread::sleep, block: () -> T): T {
        var last: Throwable? = null
        repeat(3) { attempt ->
            try { return block() } catch (t: Throwable) {
                last = t
                // The original throwable is rethrown, so callers see the real error type.
                if (Formats.platformOf(url) != Platform.INSTAGRAM || !isThrottle(t.message)) throw t
                // Attempt 0 fails and sleeps 4000 ms, attempt 1 fails and sleeps 8000 ms, and
                // attempt 2 fails with no sleep.
                if (attempt < 2) sleep(4_000L * (attempt + 1))
            }
        }
        // This is reached only after three throttle failures, and by then last has been set by the
        // final catch.
        throw last ?: IllegalStateException("retry failed without an error")
    }
}
