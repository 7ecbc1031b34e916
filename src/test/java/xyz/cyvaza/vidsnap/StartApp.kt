package xyz.cyvaza.vidsnap

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app here, doing only the host's part (HostApp: native binaries, MediaStore):
 * opens MainActivity, delivers -Dshare="text with links" to it as another app's share, runs the
 * service intents the app sends, prints each job once none is active, and saves a screenshot.
 * Run it with: mvn -B test -Dtest=StartApp [-Dshare="..."] (see README.md).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        val app: Application = ApplicationProvider.getApplicationContext()
        val share = System.getProperty("share")
        val intent = Intent(app, MainActivity::class.java).apply {
            if (share != null) setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share)
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        Host.deliverServiceIntents(app)
        Host.await(timeoutMs = 600_000) { Ytdl.state.value != Ytdl.State.INITIALIZING && JobStore.getActiveCount() == 0 }
        println("VidSnap: engine ${Ytdl.state.value}${Ytdl.initError?.let { " ($it)" } ?: ""}")
        for (job in JobStore.jobs.value) {
            println("VidSnap job: ${job.status} ${job.platform.label} \"${job.title}\" " +
                if (job.status == Status.DONE) "${job.fileName} ${job.fileSize} bytes ${job.fileUri}" else job.error.orEmpty())
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val decor = controller.get().window.decorView
        val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(shot))
        val png = File("target/vidsnap-home.png").absoluteFile
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("VidSnap: screenshot written to $png")
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
