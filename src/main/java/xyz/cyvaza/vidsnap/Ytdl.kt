/*
 * Lazily starts the youtubedl-android and FFmpeg runtimes once, publishing progress through a
 * state flow, and runs throttled yt-dlp self-updates. ensureReady serializes start-up under a
 * mutex. update calls it first, then stores each attempt's time in shared preferences through
 * markChecked. isDue and autoUpdateIfDue read that time to decide whether another update should
 * run.
 */
package xyz.cyvaza.vidsnap

import android.content.Context
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object Ytdl {

    enum class State { IDLE, INITIALIZING, READY, FAILED }

    private val _state = MutableStateFlow(State.IDLE)
    val state: StateFlow<State> = _state.asStateFlow()

    private val mutex = Mutex()

    @Volatile
    var initError: String? = null
        private set

    suspend fun ensureReady(context: Context): Boolean {
        // Fast path without the lock; the check is repeated inside because another caller may
        // finish start-up while this one waits.
        if (_state.value == State.READY) return true
        return mutex.withLock {
            if (_state.value == State.READY) return@withLock true
            // Any state other than READY, including FAILED, starts a fresh attempt.
            _state.value = State.INITIALIZING
            withContext(Dispatchers.IO) {
                runCatching {
                    YoutubeDL.getInstance().init(context)
                    FFmpeg.getInstance().init(context)
                    initError = null
                    _state.value = State.READY
                    true
                }.getOrElse { e ->
                    initError = e.message ?: e.javaClass.simpleName
                    _state.value = State.FAILED
                    false
                }
            }
        }
    }

    fun version(context: Context): String? =
        runCatching { YoutubeDL.getInstance().version(context) }.getOrNull()

    suspend fun update(context: Context): String = withContext(Dispatchers.IO) {
        try {
            // If start-up fails, this returns before markChecked, so the stored check time stays
            // unchanged.
            if (!ensureReady(context)) return@withContext "Runtime not ready"
            val status = YoutubeDL.getInstance().updateYoutubeDL(context)
            markChecked(context, success = true)
            val v = version(context)
            // A status name such as ABC_DEF becomes "abc def", followed by the version when one
            // can be read.
            status.toString().lowercase().replace('_', ' ') +
                (if (v != null) " — yt-dlp $v" else "")
        } catch (t: Throwable) {
            markChecked(context, success = false)
            "Update failed: ${t.message ?: t.javaClass.simpleName}"
        }
    }

    private const val PREFS = "ytdl"
    private const val KEY_LAST_CHECK = "last_update_check"
    private const val DAY_MS = 24L * 60L * 60L * 1000L
    private const val HOUR_MS = 60L * 60L * 1000L

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Records the last *attempt* (not just successes).
     * On failure the stored time is backdated so the next check is due
     * after an hour instead of a day.
     */
    private fun markChecked(context: Context, success: Boolean) {
        // On failure the stored time is now minus 23 hours, so a one-day check becomes due one
        // hour later.
        val nowOrSoon = if (success) System.currentTimeMillis()
        else System.currentTimeMillis() - DAY_MS + HOUR_MS
        prefs(context).edit().putLong(KEY_LAST_CHECK, nowOrSoon).apply()
    }

    fun lastCheckedAt(context: Context): Long =
        prefs(context).getLong(KEY_LAST_CHECK, 0L)

    fun isDue(context: Context, maxAgeMs: Long = DAY_MS): Boolean {
        val last = lastCheckedAt(context)
        // A missing key reads as 0, so the first check is due; the strict comparison means an age
        // of exactly maxAgeMs is not yet due.
        return System.currentTimeMillis() - last > maxAgeMs
    }

    /**
     * Runs [update] only if the last check is older than [maxAgeMs].
     * Returns null when not due, the update message otherwise.
     */
    suspend fun autoUpdateIfDue(context: Context, maxAgeMs: Long = DAY_MS): String? {
        if (!isDue(context, maxAgeMs)) return null
        return update(context)
    }

    /**
     * Blocks the calling thread until the update finishes.
     */
    fun updateBlocking(context: Context): String = runBlocking { update(context) }
}
