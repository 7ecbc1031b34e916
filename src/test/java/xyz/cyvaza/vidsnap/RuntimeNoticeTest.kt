/*
 * Starts the app as AppWithoutNativeLibs, which leaves nativeLibraryDir alone, so Ytdl's start-up
 * is expected to end in FAILED. The test checks that the screen shows the reason and that Download
 * starts no service. It then points nativeLibraryDir at the stubs folder and calls ensureReady
 * again, expecting READY with both the failure notice and the preparing notice gone.
 */
package xyz.cyvaza.vidsnap

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app before the host has put the library's native binaries in place: the engine fails to start. */
class AppWithoutNativeLibs : VidSnapApp()

@RunWith(RobolectricTestRunner::class)
@Config(application = AppWithoutNativeLibs::class)
class RuntimeNoticeTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun failedEngineShowsItsReasonAndDisablesDownloadUntilItIsReady() {
        // Start-up runs in the background, so the test waits up to 30 seconds for FAILED.
        compose.waitUntil(30_000) { Ytdl.state.value == Ytdl.State.FAILED }
        compose.onNodeWithText("failed to start: ${Ytdl.initError}", substring = true).assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("https://x.com/a/status/1")
        compose.onNodeWithText("Download").performClick()
        // A valid link was typed, yet no service intent is started while the engine is not ready.
        assertNull(shadowOf(compose.activity.application).nextStartedService)

        // FAILED is retried: once the binaries are there, the next ensureReady succeeds.
        compose.activity.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
        assertTrue(runBlocking { Ytdl.ensureReady(compose.activity) })
        compose.waitUntil(10_000) { Ytdl.state.value == Ytdl.State.READY }
        compose.onNodeWithText("failed to start", substring = true).assertDoesNotExist()
        // Once READY is reached, no preparing notice may remain either.
        compose.onNodeWithText("Preparing", substring = true).assertDoesNotExist()
    }
}
