/*
 * Holds one queued download as an immutable record: its URL, quality, platform (defaulted from the
 * URL), progress, result file and error.
 */
package xyz.cyvaza.vidsnap

/** 1 tác vụ tải trong hàng đợi. */
data class DlJob(
    val id: String,
    val url: String,
    val quality: Quality,
    val platform: Platform = Formats.platformOf(url),
    val status: Status = Status.QUEUED,
    val title: String = "",
    val uploader: String = "",
    val pct: Float = 0f,
    val etaSeconds: Long = -1L,
    val fileName: String? = null,
    val fileUri: String? = null,
    val fileSize: Long = 0L,
    val watermarked: Boolean = false,
    val error: String? = null,
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * True only for DONE, ERROR or CANCELED; any other status, QUEUED included, counts as
     * unfinished.
     */
    val finished: Boolean get() = status == Status.DONE || status == Status.ERROR || status == Status.CANCELED
    /**
     * Uses the URL when the title is empty or whitespace, as with a newly queued job's default
     * title.
     */
    val displayName: String get() = title.ifBlank { url }
}
