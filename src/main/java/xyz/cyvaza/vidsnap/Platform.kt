package xyz.cyvaza.vidsnap

/** Where a link comes from; OTHER is any host that Formats.platformOf doesn't know. */
enum class Platform(val label: String) {
    TIKTOK("TikTok"),
    INSTAGRAM("Instagram"),
    X("X"),
    FACEBOOK("Facebook"),
    OTHER("Other"),
}
