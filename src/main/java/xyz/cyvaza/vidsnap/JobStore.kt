/*
 * Keeps the download jobs in a StateFlow that the UI collects. Each write replaces the whole list
 * under the object's lock, so observers get a fresh snapshot and concurrent writes don't lose each
 * other's changes. Reads use the current snapshot without the lock.
 */
package xyz.cyvaza.vidsnap

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Shared, observable list of download jobs, newest first. */
object JobStore {
    private const val MAX = 100

    private val _jobs = MutableStateFlow<List<DlJob>>(emptyList())
    val jobs: StateFlow<List<DlJob>> = _jobs.asStateFlow()

    @Synchronized fun add(job: DlJob) {
        // New jobs go to the front. The list is capped at MAX, so the 101st add drops the oldest
        // entry, whether or not it has finished.
        _jobs.value = (listOf(job) + _jobs.value).take(MAX)
    }

    @Synchronized fun put(job: DlJob) {
        // Replaces the entry by id. A job whose id isn't in the list is ignored, not added.
        _jobs.value = _jobs.value.map { if (it.id == job.id) job else it }
    }

    fun get(id: String): DlJob? = _jobs.value.firstOrNull { it.id == id }

    fun getActiveCount(): Int = _jobs.value.count { !it.finished }

    @Synchronized fun clearFinished() {
        _jobs.value = _jobs.value.filterNot { it.finished }
    }
}
