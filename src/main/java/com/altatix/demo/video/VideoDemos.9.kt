package com.altatix.demo.video

import com.altatix.client.response.DemoCandidate
import com.altatix.client.response.VideoDemoResponse
import com.altatix.demo.chrome.ChromeFlows
import com.altatix.notification.Work
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import services.AiService
import services.CheckService
import services.DemoClient
import services.DemoFiles
import services.DemoStore
import app.demo.WorkHandle

class VideoDemos(
    private val client: DemoClient,
    private val store: DemoStore,
    private val ai: AiService,
    private val check: CheckService,
    private val scope: CoroutineScope,
    private val demoFiles: DemoFiles,
    private val chromeFlows: ChromeFlows,
) : AutoCloseable {

    private val responses = MutableStateFlow<List<VideoDemoResponse>>(emptyList())
    private val busyFlags = ConcurrentHashMap<String, AtomicBoolean>()

    /**
     * Start one background work item for [path]. Creates a fresh [WorkHandle] for
     * the item, forwards to [block], and reports the outcome (removed on
     * success, failed with a message on any other exception,
     * re-thrown on cancellation). [stage] is stored with a failure and
     * picks its default message. Once the work settles, [path] is listed
     * again if it is still the current one.
     */
    private fun runWork(
        workId: String,
        path: Path,
        work: Work,
        stage: String,
        block: suspend (WorkHandle) -> Unit,
    ) {
        // The work runs in [scope], so this returns before [block] finishes; callers see the
        // result only through work states and the reloaded listing.
        scope.launch {
            val handle = client.begin(work)
            try {
                block(handle)
                workStates.remove(workId)
            } catch (cause: CancellationException) {
                // Clear the work state, cancel the handle and pass the
                // cancellation on.
                workStates.remove(workId)
                handle.cancel()
                throw cause
            } catch (cause: Exception) {
                // A null or blank message falls back to a stage default: "writing" and "fitting"
                // get their own text, and any other stage gets the MP4 text.
                val localized = cause.message?.takeIf { it.isNotBlank() }
                    ?: when (stage) {
                        "writing" -> "The script could not be written."
                        "fitting" -> "The take could not be fitted to the script."
                        else -> "The MP4 could not be made."
                    }
                // Only a failure leaves a state behind; success and cancellation remove the entry
                // for [workId].
                workStates[workId] = WorkState(
                    stage = stage,
                    false,
                    error = localized,
                )
                handle.fail(localized)
            } finally {
                // This runs after success, failure and cancellation alike. Reload errors are
                // swallowed so they cannot replace the work's own outcome.
                if (pathSupplier() == path) {
                    runCatching { loadResponses(path) }
                }
            }
        }
    }

    /**
     * Returns the demo candidates, or an empty list when loading them
     * fails. Cancellation is passed on.
     */
    private suspend fun fetchCandidates(): List<DemoCandidate> {
        return try {
            client.candidates()
        } catch (cause: CancellationException) {
            // The cancellation catch must stay ahead of the general one, because
            // CancellationException is itself an Exception and would otherwise become an empty
            // list.
            throw cause
        } catch (cause: Exception) {
            emptyList()
        }
    }

    /**
     * Lists the demo files under [path], builds a response for each one in
     * turn and sorts the results. A file whose response cannot be built is
     * skipped. The result is published to [responses] only while [path] is
     * still the current one, and is returned.
     */
    private suspend fun loadResponses(path: Path): List<VideoDemoResponse> {
        return withSnapshot { snapshot ->
            val items = demoFiles.listDemos(path)
            // Files that fail are dropped, and the rest are ordered newest first by createdAt.
            val built = items
                .mapNotNull { file ->
                    runCatching { prepareDemo(path, file, snapshot) }.getOrNull()
                }
                .sortedWith(compareByDescending { it.createdAt })
            // Only publish while [path] is still the current one.
            if (pathSupplier() == path) {
                responses.value = built
            }
            // The list is returned even when it was not published.
            built
        }
    }

    /** State shared by every demo of one listing. */
    private class Snapshot(
        val createdAt: Long,
        val workStates: Map<String, WorkState>,
        val ids: Set<String>,
        val titles: Map<String, String>,
        val paths: Map<String, String>,
    )

}
