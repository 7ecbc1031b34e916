/*
 * Tests the Home screen through Compose test nodes, with MainActivity launched by the rule.
 * Instead of delivering intents to DownloadService, most tests read the next intent the app
 * started from Robolectric's shadow and check its extras, action, type or flags. Jobs are put
 * straight into JobStore to make cards appear. clearFinished runs before each test so that cards
 * from earlier tests stay out. Only the cancel test hands its intent on through Host.
 */
package xyz.cyvaza.vidsnap

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Home screen's controls, used as a person uses them. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = compose.activity.application
    private val tiktok = "https://www.tiktok.com/@a/video/1"
    private val x = "https://x.com/a/status/2"

    @Before fun clearStore() = JobStore.clearFinished()

    /**
     * Removes and returns the oldest started-service intent not yet read, or null when there is
     * none.
     */
    private fun nextService(): Intent? = shadowOf(app).nextStartedService

    @Test fun startShowsTheHomeScreen() {
        compose.onNodeWithText("VidSnap").assertExists()
        compose.onNodeWithText("Paste a link").assertExists()
        compose.onNodeWithText("QUEUE").assertExists()
        compose.onNodeWithText("Nothing downloading").assertExists()
    }

    @Test fun pastedLinksAreQueuedAtTheChosenQualityAndTheFieldClears() {
        compose.onNodeWithText("Download").performClick()
        // A blank field must start no service at all.
        assertNull("a blank field queues nothing", nextService())

        // hasSetTextAction finds the link field without depending on its placeholder text.
        compose.onNode(hasSetTextAction()).performTextInput("two: $tiktok and $x")
        compose.onNodeWithText("720p").performClick()
        compose.onNodeWithText("Download").performClick()
        val enqueue = nextService()!!
        // The extras "urls" and "quality" carry the links in text order and the enum name of the
        // chosen chip.
        assertEquals(listOf(tiktok, x), enqueue.getStringArrayListExtra("urls"))
        assertEquals(Quality.P720.name, enqueue.getStringExtra("quality"))
        // The placeholder showing again means the field was cleared after queuing.
        compose.onNodeWithText("Paste a link").assertExists()

        compose.onNodeWithText("MP3").performClick()
        // Choosing MP3 changes the button's label.
        compose.onNodeWithText("Extract MP3").assertExists()
    }

    @Test fun sharedTextWithoutALinkQueuesNothing() {
        val share = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND)
            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "no link in here")
        // Launching and closing is enough here, because any enqueue would already have been
        // recorded.
        ActivityScenario.launch<MainActivity>(share).close()
        assertNull(nextService())
    }

    @Test fun cancelOnAnUnfinishedCardCancelsThatJob() {
        // One DONE card and one queued card; only the unfinished one offers Cancel.
        JobStore.add(DlJob(id = "done1", url = x, quality = Quality.BEST, status = Status.DONE))
        JobStore.add(DlJob(id = "queued1", url = tiktok, quality = Quality.BEST))
        compose.onAllNodesWithContentDescription("Cancel").assertCountEquals(1)
        compose.onNodeWithContentDescription("Cancel").performClick()
        // The click only starts a service intent; the job's status changes only once that intent
        // is delivered.
        Host.deliverServiceIntents(app)
        assertEquals(Status.CANCELED, JobStore.get("queued1")!!.status)
        compose.onAllNodesWithContentDescription("Cancel").assertCountEquals(0)
    }

    @Test fun openStartsAViewerForTheSavedFileOnly() {
        val uri = "content://media/external/audio/media/7"
        JobStore.add(DlJob(id = "mp3", url = x, quality = Quality.MP3, status = Status.DONE, fileUri = uri))
        compose.onNodeWithText("Open").performClick()
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(uri, view.dataString)
        // An MP3 job opens with an audio type, and the viewer gets read access to the content URI.
        assertEquals("audio/*", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        JobStore.clearFinished()
        // A DONE job without fileUri still shows Open, but tapping it starts nothing.
        JobStore.add(DlJob(id = "nofile", url = x, quality = Quality.BEST, status = Status.DONE))
        compose.onNodeWithText("Open").performClick()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun infoButtonShowsThePasteHint() {
        compose.onNodeWithContentDescription("How pasting works").performClick()
        // Substring match, because the hint is a longer sentence.
        compose.onNodeWithText("paste it here", substring = true).assertExists()
    }
}
