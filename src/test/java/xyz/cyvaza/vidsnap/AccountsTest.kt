/*
 * Drives sign-in end to end under Robolectric. The accounts sheet in MainActivity starts
 * LoginActivity for a platform. A simulated session cookie plus a finished page load must make
 * LoginActivity finish with RESULT_OK and write the cookie to the file that CookieJar.file
 * returns. Feeding that result back to MainActivity turns one row to "Signed in", and tapping that
 * row again signs out and must take the cookie value out of the file. A second test checks which
 * login page each platform extra loads, and that an unknown extra falls back to Instagram.
 */
package xyz.cyvaza.vidsnap

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Sign-in through the accounts sheet and LoginActivity; the sign-in page's part is the host's. */
@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    /**
     * The rule launches MainActivity before each test, so compose.activity and its application are
     * ready for the helpers below.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = compose.activity.application
    /**
     * A getter rather than a stored field, so the path is taken from the current test's
     * application each time it is read.
     */
    private val cookies get() = CookieJar.file(app)

    /**
     * Builds a separate LoginActivity through its whole lifecycle. A null platform leaves the
     * extra out entirely, which is not the same as passing an unknown value.
     */
    private fun login(platform: String?) = Robolectric.buildActivity(
        LoginActivity::class.java,
        Intent(app, LoginActivity::class.java).apply { if (platform != null) putExtra(LoginActivity.EXTRA_PLATFORM, platform) },
    ).setup().get()

    /**
     * Assumes the WebView is the first child of the content view; the cast throws if anything else
     * is there.
     */
    private fun webOf(activity: Activity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    @Test fun signInFromTheSheetThenSignOut() {
        compose.onNodeWithContentDescription("Accounts").performClick()
        listOf("Instagram", "Facebook", "X", "TikTok").forEach { compose.onNodeWithText(it).assertExists() }
        // All four rows, one per platform listed above, start signed out, which relies on no
        // cookie file being left from another test.
        compose.onAllNodesWithText("Not signed in").assertCountEquals(4)

        compose.onNodeWithText("Instagram").performClick()
        // Takes the intent that the click started for a result, so the test can answer it later
        // with receiveResult.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, started.intent.component!!.className)
        assertEquals("INSTAGRAM", started.intent.getStringExtra(LoginActivity.EXTRA_PLATFORM))

        // The login page signs the user in: its session cookie lands in the WebView's jar.
        val login = login("INSTAGRAM")
        // Puts the cookie into the WebView cookie store, as the page would on a real sign-in.
        // LoginActivity only reacts once onPageFinished fires on the next line.
        CookieManager.getInstance().setCookie("https://www.instagram.com", "sessionid=s3cret; path=/")
        shadowOf(webOf(login)).webViewClient.onPageFinished(webOf(login), "https://www.instagram.com/")
        assertTrue(login.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals("Signed in to Instagram", ShadowToast.getTextOfLatestToast())
        // One tab-separated line of the Netscape cookie file: domain with a leading dot,
        // subdomains TRUE, path /, secure TRUE, any numeric expiry, then name and value.
        assertTrue(cookies.readLines().any { it.matches(Regex("""\.instagram\.com\tTRUE\t/\tTRUE\t\d+\tsessionid\ts3cret""")) })

        // Hands the RESULT_OK back to MainActivity by hand, because the LoginActivity built above
        // is not linked to the started intent.
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        compose.onAllNodesWithText("Signed in").assertCountEquals(1)

        compose.onNodeWithText("Instagram").performClick()
        // Tapping a signed-in row signs out, so the count goes back to four.
        compose.onAllNodesWithText("Not signed in").assertCountEquals(4)
        // Passes either when the file is gone or when it no longer holds the cookie value.
        assertFalse(cookies.isFile && cookies.readText().contains("s3cret"))
    }

    @Test fun loginOpensThePlatformPageAndFallsBackToInstagram() {
        // lastLoadedUrl is the URL that the activity's WebView was told to load during setup.
        assertEquals(CookieJar.LOGIN_URL[Platform.FACEBOOK], shadowOf(webOf(login("FACEBOOK"))).lastLoadedUrl)
        val unknown = login("MYSPACE")
        assertEquals("Sign in to Instagram", unknown.title)
        assertEquals(CookieJar.LOGIN_URL[Platform.INSTAGRAM], shadowOf(webOf(unknown)).lastLoadedUrl)
        // No cookie is set and no page finish is simulated here, so the activity is expected to
        // stay open.
        assertFalse("no session yet, so it stays open", unknown.isFinishing)
    }
}
