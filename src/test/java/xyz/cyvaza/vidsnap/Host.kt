/*
 * The host's part, which a device and its other apps would do, for the tests and the start
 * example: the installer's native library folder, the MediaStore, service delivery, and a local
 * web server with clips made by ffmpeg.
 */
package xyz.cyvaza.vidsnap

import android.app.Application
import android.content.Intent
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The app as a device starts it: native binaries in place and a MediaStore present. */
class HostApp : VidSnapApp() {
    override fun onCreate() {
        applicationInfo.nativeLibraryDir = File("stubs").absolutePath
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        super.onCreate()
    }
}

object Host {
    private var service: DownloadService? = null
    private var startId = 0

    /** The one DownloadService of this app, created when it is first started, as Android would. */
    fun service(app: Application): DownloadService = service?.takeIf { it.application === app }
        ?: Robolectric.buildService(DownloadService::class.java).create().get().also { service = it }

    /** Hands every service intent that the app started to its DownloadService. */
    fun deliverServiceIntents(app: Application) {
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: return
            service(app).onStartCommand(intent, 0, ++startId)
        }
    }

    /** A short clip, made once by ffmpeg. */
    val clip: File by lazy {
        File("target/clip.mp4").absoluteFile.also {
            val ffmpeg = ProcessBuilder(
                "/usr/bin/ffmpeg", "-y", "-loglevel", "error",
                "-f", "lavfi", "-i", "testsrc=size=320x240:rate=15:duration=3",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=3",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", it.path,
            ).inheritIO().start()
            check(ffmpeg.waitFor() == 0) { "ffmpeg could not make the clip" }
        }
    }

    /** What the server answered, in order: each request's path and query, a space, its Cookie header. */
    val hits: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /**
     * 127.0.0.1 on a free port: /clip.mp4 (video/mp4); /wm/clip.mp4, the same bytes typed
     * video/download, which yt-dlp's generic extractor turns into format id "download", a
     * watermarked one; /slow/…, the clip a kilobyte at a time; /share/… redirects to /clip.mp4;
     * anything else is 404.
     */
    val server: HttpServer by lazy {
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex ->
                hits += "${ex.requestURI} ${ex.requestHeaders.getFirst("Cookie")}"
                val path = ex.requestURI.path
                runCatching {
                    when {
                        path.startsWith("/share/") -> {
                            ex.responseHeaders.add("Location", "/clip.mp4")
                            ex.sendResponseHeaders(302, -1)
                        }
                        path.endsWith("clip.mp4") || path.startsWith("/slow/") -> {
                            val bytes = clip.readBytes()
                            ex.responseHeaders.add("Content-Type", if (path.startsWith("/wm/")) "video/download" else "video/mp4")
                            ex.sendResponseHeaders(200, if (ex.requestMethod == "HEAD") -1 else bytes.size.toLong())
                            if (ex.requestMethod != "HEAD") ex.responseBody.use { out ->
                                if (!path.startsWith("/slow/")) out.write(bytes)
                                else bytes.asList().chunked(1024).forEach { out.write(it.toByteArray()); out.flush(); Thread.sleep(150) }
                            }
                        }
                        else -> ex.sendResponseHeaders(404, -1)
                    }
                }
                ex.close()
            }
            start()
        }
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /** Where the MediaStore stand-in keeps a saved file. */
    fun saved(relativePath: String, name: String) = File(MediaStoreStandIn.root, "$relativePath/$name")

    /** Waits, with the main looper running, until [done] holds. */
    fun await(timeoutMs: Long = 120_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; jobs: ${JobStore.jobs.value}" }
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }
}
