/*
 * Shows a WebView sign-in page for one Platform, chosen through an intent extra, and saves its
 * cookies through CookieJar.export. Every page start and finish checks CookieJar.isSignedIn. The
 * first positive check exports the cookies, shows a toast and finishes with RESULT_OK. Cookies are
 * also exported on every pause and when Back runs out of page history, so a session is kept even
 * if sign-in is never detected.
 */
package xyz.cyvaza.vidsnap

import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback

/**
 * In-app browser sign-in: loads the platform's login page and exports the WebView's
 * cookies once the platform reports a signed-in session, or when the user leaves.
 */
class LoginActivity : ComponentActivity() {

    /**
     * Makes the sign-in path run once, because both page callbacks can see the same signed-in
     * state.
     */
    private var announced = false
    private lateinit var web: WebView
    private var platform = Platform.INSTAGRAM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or unknown extra falls back to Instagram. valueOf throws on an unknown name,
        // and runCatching absorbs that.
        platform = runCatching {
            Platform.valueOf(intent.getStringExtra(EXTRA_PLATFORM) ?: Platform.INSTAGRAM.name)
        }.getOrDefault(Platform.INSTAGRAM)

        title = "Sign in to ${platform.label}"
        web = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
            )
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                cacheMode = WebSettings.LOAD_DEFAULT
                userAgentString = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/122.0.0.0 Mobile Safari/537.36"
            }
            webViewClient = object : WebViewClient() {
                // Checked both when a page starts and when it finishes loading.
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    saveIfSignedIn()
                }
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    saveIfSignedIn()
                }
            }
        }

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are accepted for this WebView so login flows that set cookies on
            // other domains keep them.
            setAcceptThirdPartyCookies(web, true)
        }
        setContentView(web)

        // A platform with no LOGIN_URL entry gets a URL built from its label, lowercased, plus
        // ".com".
        web.loadUrl(CookieJar.LOGIN_URL[platform] ?: "https://${platform.label.lowercase()}.com")

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back navigates within the page first; otherwise leave, saving cookies
                if (web.canGoBack()) {
                    web.goBack()
                } else {
                    finishSaving()
                }
            }
        })
    }

    private fun saveIfSignedIn() {
        if (!announced && CookieJar.isSignedIn(platform)) {
            announced = true
            CookieJar.export(this)
            Toast.makeText(this, "Signed in to ${platform.label}", Toast.LENGTH_SHORT).show()
            finishSaving()
        }
    }

    /**
     * export runs here even right after saveIfSignedIn exported, so every exit path ends with a
     * fresh copy.
     */
    private fun finishSaving() {
        CookieJar.export(this)
        setResult(RESULT_OK)
        finish()
    }

    override fun onPause() {
        super.onPause()
        CookieJar.export(this)
    }

    override fun onDestroy() {
        // The activity created this WebView, so it releases it here; nothing may use it after this
        // call.
        web.destroy()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_PLATFORM = "platform"
    }
}
