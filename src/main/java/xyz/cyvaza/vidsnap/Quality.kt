package xyz.cyvaza.vidsnap

/**
 * A quality chip: the height limit for Formats.selector (null means none), or audio only.
 * Declaration order is the chip order, and BEST is the default.
 */
enum class Quality(val label: String, val height: Int?, val isAudio: Boolean = false) {
    BEST("Best", null),
    P1080("1080p", 1080),
    P720("720p", 720),
    P480("480p", 480),
    MP3("MP3", null, isAudio = true),
}
