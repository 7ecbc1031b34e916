/*
 * Classifies share links by host, builds yt-dlp -f selector strings that prefer non-watermarked
 * streams, decides whether a format is watermarked, and pulls URLs out of free text. Engine relies
 * on selector and isWatermarked. NO_WM and WATERMARKED_IDS encode the same two ids, so they must
 * change together.
 */
package xyz.cyvaza.vidsnap

/** Platform detection + the format selectors (strategy: no watermark) + link extraction. */
object Formats {

    /** yt-dlp filter that rejects known watermarked streams by format_id and format_note; the `?`
     *  lets a format without a format_note through. */
    const val NO_WM = "[format_id!=download][format_id!=download_addr][format_note!*=?watermark]"

    // Known hosts per platform. A host matches exactly or as a subdomain; the leading dot keeps
    // "notfoo.com" from matching "foo.com".
    private val HOSTS = mapOf(
        Platform.TIKTOK to listOf("tiktok.com", "vm.tiktok.com", "vt.tiktok.com", "tiktokv.com"),
        Platform.INSTAGRAM to listOf("instagram.com", "instagr.am", "ddinstagram.com"),
        Platform.X to listOf("twitter.com", "x.com", "fxtwitter.com", "vxtwitter.com", "t.co"),
        Platform.FACEBOOK to listOf("facebook.com", "fb.watch", "fb.me", "fb.com"),
    )

    /**
     * Matches http or https followed by everything up to whitespace, an angle bracket or a quote.
     */
    private val URL_RE = Regex("""https?://[^\s<>"']+""")

    fun platformOf(url: String): Platform {
        val host = url.trim().lowercase().replace(Regex("^https?://"), "")
            .substringBefore('/').substringBefore('?').substringAfterLast('@')
        // The first entry with a matching host wins, and no match gives OTHER.
        return HOSTS.entries.firstOrNull { (_, hs) -> hs.any { host == it || host.endsWith(".$it") } }?.key
            ?: Platform.OTHER
    }

    /** format_id values that mark a watermarked stream. */
    val WATERMARKED_IDS: Set<String> = setOf("download", "download_addr")

    /** Is this format a watermarked stream? True if `format_id` is a known watermark id, or if
     *  `format_note` or `format_id` contains "watermark". */
    fun isWatermarked(formatId: String?, formatNote: String?): Boolean {
        // Null inputs become empty strings, which never match.
        val id = formatId?.lowercase().orEmpty()
        val note = formatNote?.lowercase().orEmpty()
        return id in WATERMARKED_IDS || "watermark" in note || id.contains("watermark")
    }

    /**
     * yt-dlp format selector. Unless `allowWatermark` is set, every alternative carries the
     * NO_WM filter. For video the alternatives are tried in order: merged video+audio at the
     * target height, a premerged file at that height, then both without the height limit;
     * with `allowWatermark`, the same alternatives follow once more without any filter.
     */
    fun selector(quality: Quality, allowWatermark: Boolean = false): String {
        if (quality.isAudio) {
            // Best audio comes first, then best combined. Unless watermarks are allowed, the
            // filtered variant of each is tried before the unfiltered one.
            return if (allowWatermark) "ba/b" else "ba$NO_WM/ba/b$NO_WM/b"
        }
        // A height of 720 gives "[height<=720]"; a null height adds no limit.
        val h = quality.height?.let { "[height<=$it]" }.orEmpty()
        val nm = if (!allowWatermark) NO_WM else ""
        val list = mutableListOf(
            "bv*$h$nm+ba$nm",           // 1) merged video+audio at target height
            "b$h$nm",                   // 2) premerged file at target height
            "bv*$nm+ba$nm",             // 3) merged at any height
            "b$nm",                     // 4) premerged file at any height
        )
        if (allowWatermark) {
            list += listOf("bv*$h+ba", "b$h", "bv*+ba", "b")
        }
        // The alternatives are joined with "/", so yt-dlp takes the first one that resolves.
        return list.joinToString("/")
    }

    /** Extracts all http(s) URLs from an arbitrary share text. */
    fun extractUrls(text: String?): List<String> {
        // Null or blank text gives an empty list.
        if (text.isNullOrBlank()) return emptyList()
        return URL_RE.findAll(text).map { it.value.trimEnd(')', ',', '.', ']', '"', '\'', '\u201d') }
            .distinct().toList()
    }
}
