package xyz.cyvaza.vidsnap

import android.content.Context
import android.webkit.CookieManager
import java.io.File

/**
 * Đọc cookie đăng nhập FB/IG/X/TikTok ở CookieManager của WebView rồi xuất ra file
 * cookies.txt (Netscape format).
 */
object CookieJar {

    /** Miền cần đọc cho từng nền tảng. */
    val HOSTS = mapOf(
        Platform.INSTAGRAM to listOf("instagram.com", "www.instagram.com"),
        Platform.FACEBOOK to listOf("facebook.com", "www.facebook.com", "m.facebook.com"),
        Platform.X to listOf("x.com", "twitter.com"),
        Platform.TIKTOK to listOf("tiktok.com", "www.tiktok.com")
    )

    /** Trang đăng nhập của từng nền tảng. */
    val LOGIN_URL = mapOf(
        Platform.INSTAGRAM to "https://www.instagram.com/accounts/login/",
        Platform.FACEBOOK to "https://m.facebook.com/login/",
        Platform.X to "https://x.com/login",
        Platform.TIKTOK to "https://www.tiktok.com/login"
    )

    /** Tên cookie mang phiên đăng nhập — có ít nhất 1 cái là đã đăng nhập. */
    private val SESSION_KEYS = mapOf(
        Platform.INSTAGRAM to listOf("sessionid"),
        Platform.FACEBOOK to listOf("c_user", "xs"),
        Platform.X to listOf("auth_token"),
        Platform.TIKTOK to listOf("sessionid", "sessionid_ss")
    )

    fun file(context: Context) = File(context.filesDir, "cookies.txt")

    private fun cookiesFor(host: String): Map<String, String> {
        val raw = CookieManager.getInstance().getCookie("https://$host") ?: return emptyMap()
        return raw.split(";").mapNotNull { part ->
            val i = part.indexOf('=')
            // Parts without "=" or with an empty name (i <= 0) are dropped; a value may itself
            // contain "=", only the first splits.
            if (i <= 0) null else part.substring(0, i).trim() to part.substring(i + 1).trim()
        }.toMap()
    }

    fun isSignedIn(platform: Platform): Boolean {
        val keys = SESSION_KEYS[platform] ?: return false
        val hosts = HOSTS[platform].orEmpty()
        return hosts.any { host ->
            val jar = cookiesFor(host)
            // Any one non-blank session key on any host counts as signed in; Facebook needs only
            // c_user or xs.
            keys.any { !jar[it].isNullOrBlank() }
        }
    }

    fun signedInPlatforms(): Set<Platform> =
        HOSTS.keys.filter { isSignedIn(it) }.toSet()

    /** Gom cookie từ CookieManager, ghi ra cookies.txt. Trả về số cookie đã ghi. */
    fun export(context: Context): Int {
        // Flush first so cookies set moments ago in the WebView are visible to getCookie.
        CookieManager.getInstance().flush()
        val lines = mutableListOf<String>()
        // Cookie lines carry a fixed expiry one year from now, since the WebView does not expose
        // the real expiry; 86_400 * 365 = 31,536,000 seconds.
        val expiry = System.currentTimeMillis() / 1000 + 86_400L * 365
        for ((_, hosts) in HOSTS) {
            val seen = LinkedHashSet<String>()
            for (host in hosts) {
                // domain dùng cho dòng cookie = apex (bỏ www. và m.)
                val domain = host.removePrefix("www.").removePrefix("m.")
                for ((name, value) in cookiesFor(host)) {
                    if (seen.add("$domain|$name")) {
                        lines += listOf(
                            ".$domain", "TRUE", "/", "TRUE", expiry.toString(), name, value
                        ).joinToString("\t")
                    }
                }
            }
        }
        val file = file(context)
        // With no cookies the stale file is removed instead of leaving an empty or outdated one,
        // and 0 is returned.
        if (lines.isEmpty()) {
            file.delete()
            return 0
        }
        file.writeText(buildString {
            appendLine("# Netscape HTTP Cookie File")
            appendLine("# Written by VidSnap - do not share this file.")
            lines.forEach { appendLine(it) }
        })
        return lines.size
    }

    /** Đăng xuất 1 nền tảng: xoá cookie trong WebView rồi export lại. */
    fun signOut(context: Context, platform: Platform) {
        val manager = CookieManager.getInstance()
        for (host in HOSTS[platform].orEmpty()) {
            for (name in cookiesFor(host).keys) {
                // xoá bằng cách ghi đè hết hạn
                manager.setCookie("https://$host", "$name=; Max-Age=0; path=/; domain=." +
                    host.removePrefix("www.").removePrefix("m."))
            }
        }
        manager.flush()
        // Re-export so cookies.txt no longer holds the removed platform's cookies.
        export(context)
    }
}
