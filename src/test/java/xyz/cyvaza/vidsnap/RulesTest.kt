/*
 * Plain unit tests of the helper objects, with no runner; only resolveShare talks to Host's local
 * server. They pin Formats' host matching, selector strings and watermark checks, and Links'
 * tidying, redirect following, private and throttle detection and retry timing. They also pin
 * Engine's error texts and stale-extractor check, and JobStore's size cap and replace rules.
 * JobStore is a shared object, so the last test leaves it holding 99 jobs.
 */
package xyz.cyvaza.vidsnap

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the jobs rest on: link parsing, format choice, retries, error texts, the queue. */
class RulesTest {

    @Test fun platformOfMatchesHostsAndTheirSubdomainsOnly() {
        // Surrounding spaces, a short-link subdomain and a user part before the host are all
        // accepted.
        assertEquals(Platform.TIKTOK, Formats.platformOf(" https://vm.tiktok.com/ZM123/ "))
        assertEquals(Platform.INSTAGRAM, Formats.platformOf("https://www.instagram.com/reel/abc/"))
        assertEquals(Platform.X, Formats.platformOf("https://user@mobile.twitter.com/a/status/1"))
        // A link with no scheme still matches.
        assertEquals(Platform.FACEBOOK, Formats.platformOf("fb.watch/xyz"))
        // notx.com ends in "x.com" but is a different host, and a platform name that appears only
        // in the query does not count.
        assertEquals(Platform.OTHER, Formats.platformOf("https://notx.com/a"))
        assertEquals(Platform.OTHER, Formats.platformOf("https://example.com/?u=tiktok.com"))
    }

    @Test fun selectorFiltersWatermarksUnlessAllowed() {
        val nm = Formats.NO_WM
        // With a height limit the chain tries merged video and audio under the limit, then one
        // file under the limit, then the same two without the limit, and every part carries the
        // NO_WM filter.
        assertEquals("bv*[height<=720]$nm+ba$nm/b[height<=720]$nm/bv*$nm+ba$nm/b$nm", Formats.selector(Quality.P720))
        // BEST has no height, so both halves of the chain are the same pair.
        assertEquals("bv*$nm+ba$nm/b$nm/bv*$nm+ba$nm/b$nm", Formats.selector(Quality.BEST))
        // With watermarks allowed no NO_WM filter appears, and the whole four-part chain is simply
        // repeated.
        assertEquals("bv*[height<=480]+ba/b[height<=480]/bv*+ba/b/bv*[height<=480]+ba/b[height<=480]/bv*+ba/b",
            Formats.selector(Quality.P480, allowWatermark = true))
        // Audio tries unwatermarked audio, then any audio, then an unwatermarked single file, then
        // any file.
        assertEquals("ba$nm/ba/b$nm/b", Formats.selector(Quality.MP3))
        assertEquals("ba/b", Formats.selector(Quality.MP3, allowWatermark = true))
    }

    @Test fun isWatermarkedByIdOrNote() {
        // Either the format id or its note can mark a format as watermarked.
        assertTrue(Formats.isWatermarked("download_addr", null))
        assertTrue(Formats.isWatermarked("h264", "Watermarked"))
        // An empty note does not clear an id that already marks it.
        assertTrue(Formats.isWatermarked("play_watermark", ""))
        assertFalse(Formats.isWatermarked("mp4", null))
        // With both values null, the format is not watermarked.
        assertFalse(Formats.isWatermarked(null, null))
    }

    @Test fun extractUrlsTrimsPunctuationAndDropsRepeats() {
        val a = "https://x.com/a/status/1"
        // Brackets, commas, trailing periods and angle brackets are cut off, and the second copy
        // of the same link is dropped, keeping first-seen order.
        assertEquals(listOf(a, "http://fb.watch/b"), Formats.extractUrls("see ($a), $a. and <http://fb.watch/b>"))
        assertEquals(emptyList<String>(), Formats.extractUrls("no links"))
        // Null text gives an empty list rather than throwing.
        assertEquals(emptyList<String>(), Formats.extractUrls(null))
    }

    @Test fun tidyStripsInstagramTrackingOnly() {
        // The igsh and IMG_INDEX parameters and the empty pair from "&&" are removed, other
        // parameters are kept, and the surrounding spaces are trimmed.
        assertEquals("https://www.instagram.com/reel/abc/?foo=1",
            Links.tidy(" https://www.instagram.com/reel/abc/?igsh=x&&IMG_INDEX=2&foo=1 "))
        // When every parameter is a tracking one, the question mark goes too.
        assertEquals("https://www.instagram.com/p/abc/", Links.tidy("https://www.instagram.com/p/abc/?igshid=1&utm_source=ig"))
        // The same parameter on a non-Instagram host is left alone.
        assertEquals("https://x.com/a?igsh=1", Links.tidy("https://x.com/a?igsh=1"))
    }

    @Test fun resolveShareFollowsRedirectsOfShareLinksOnly() {
        // For a /share/ path, the redirect is followed to its Location.
        assertEquals(Host.url("/clip.mp4"), Links.resolveShare(Host.url("/share/abc")))
        // A path that is not a share link comes back unchanged.
        assertEquals(Host.url("/p/abc"), Links.resolveShare(Host.url("/p/abc")))
        // Nothing is expected to answer on port 1, so a failed request gives back the share link
        // unchanged instead of throwing.
        assertEquals("http://127.0.0.1:1/share/x", Links.resolveShare("http://127.0.0.1:1/share/x"))
    }

    @Test fun privateWinsOverThrottle() {
        // Upper case still counts as private.
        assertTrue(Links.isPrivate("ERROR: This account is PRIVATE"))
        assertFalse(Links.isPrivate(null))
        assertTrue(Links.isThrottle("Please wait a few minutes before you try again"))
        // Text that says private is not treated as throttling, even though it also says login
        // required.
        assertFalse(Links.isThrottle("login required: this account is private"))
        assertFalse(Links.isThrottle(null))
    }

    @Test fun throttleRetryOnlyForInstagramThreeAttempts() {
        val ig = "https://www.instagram.com/reel/abc/"
        val sleeps = mutableListOf<Long>()
        var calls = 0
        // Three calls with two sleeps: the wait doubles from 4 s to 8 s, and after the last
        // attempt the original exception is rethrown.
        val e = assertThrows(IOException::class.java) {
            Links.withThrottleRetry(ig, sleeps::add) { calls++; throw IOException("rate-limit reached") }
        }
        assertEquals("rate-limit reached", e.message)
        assertEquals(3, calls)
        assertEquals(listOf(4_000L, 8_000L), sleeps)

        calls = 0
        // A throttle error followed by a success returns the result.
        assertEquals("ok", Links.withThrottleRetry(ig, sleeps::add) { if (calls++ == 0) throw IOException("login required") else "ok" })
        calls = 0
        assertThrows(IOException::class.java) {
            // Links on other hosts are not retried.
            Links.withThrottleRetry("https://x.com/a", sleeps::add) { calls++; throw IOException("rate limit") }
        }
        assertEquals(1, calls)
        // A private error on an Instagram link gets no retry either: calls only goes from 1 to 2.
        assertThrows(IOException::class.java) { Links.withThrottleRetry(ig, sleeps::add) { calls++; throw IOException("private") } }
        assertEquals(2, calls)
    }

    @Test fun friendlyErrorNamesTheCause() {
        assertEquals("That link isn't a supported video URL.",
            Engine.friendlyError(IOException("ERROR: [generic] Unsupported URL: https://a.b")))
        assertTrue(Engine.friendlyError(IOException("ERROR: this story is gone")).startsWith("This post is private"))
        assertTrue(Engine.friendlyError(IOException("login required")).startsWith("Instagram is throttling"))
        assertEquals("No downloadable video stream was offered for that quality.",
            Engine.friendlyError(IOException("ERROR: [x] Requested format is not available")))
        assertEquals("Network problem reaching the post. Try again.", Engine.friendlyError(IOException("Read timed out")))
        // With no message, the exception's simple class name is shown.
        assertEquals("IOException", Engine.friendlyError(IOException()))
        // The "ERROR: " prefix is removed and the rest is cut to 300 characters.
        assertEquals("x".repeat(300), Engine.friendlyError(IOException("ERROR: " + "x".repeat(400))))
    }

    @Test fun staleExtractorSelfHealsButPrivateNever() {
        // Extraction failures and empty media responses both count as a stale extractor.
        assertTrue(Engine.looksLikeStaleExtractor(IOException("ERROR: Unable to extract video data")))
        assertTrue(Engine.looksLikeStaleExtractor(IOException("empty media response")))
        // A mention of private outweighs "Unable to extract".
        assertFalse(Engine.looksLikeStaleExtractor(IOException("Unable to extract: private video")))
        // An HTTP error is not counted as an extractor problem.
        assertFalse(Engine.looksLikeStaleExtractor(IOException("HTTP Error 404")))
    }

    @Test fun jobStoreKeepsNewestHundredAndReplacesById() {
        // Adding 101 jobs keeps the newest 100, newest first, and drops the oldest.
        repeat(101) { JobStore.add(DlJob(id = "j$it", url = "https://x.com/$it", quality = Quality.BEST)) }
        assertEquals(100, JobStore.jobs.value.size)
        assertEquals("j100", JobStore.jobs.value.first().id)
        assertNull(JobStore.get("j0"))

        // put replaces a job with an existing id, but ignores an unknown id instead of adding it.
        JobStore.put(DlJob(id = "j5", url = "https://x.com/5", quality = Quality.BEST, status = Status.DONE))
        JobStore.put(DlJob(id = "nope", url = "https://x.com/n", quality = Quality.BEST))
        assertNull(JobStore.get("nope"))
        // Of the 100 jobs only j5 is finished, so 99 count as active.
        assertEquals(100, JobStore.getActiveCount() + 1)
        JobStore.clearFinished()
        // clearFinished removes only the DONE job.
        assertEquals(99, JobStore.jobs.value.size)
        assertNull(JobStore.get("j5"))
    }
}
