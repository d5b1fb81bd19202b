package com.altatix.demo.video

import app.demo.CodedException
import app.demo.DemoRepository
import app.demo.ReconcilerModel
import app.demo.ScriptWriter
import com.altatix.client.request.NarratedScript
import com.altatix.demo.video.script.ScriptWriting
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runInterruptible

class VideoDemos(
    private val api: DemoRepository,
    private val scope: CoroutineScope,
    private val ai: ReconcilerModel,
    private val store: ScriptWriter,
) : AutoCloseable {

    /** Working state per demo: "writing" or "fitting" while it runs. */
    private val workStates = ConcurrentHashMap<String, WorkState>()

    /** A point-in-time copy of the demo ids, their work states and their title and path lookups. */
    private class Snapshot(
        val createdAt: Long,
        val workStates: Map<String, WorkState>,
        val ids: Set<String>,
        val titles: Map<String, String>,
        val paths: Map<String, String>,
    )

    /** The path of the demo's [kind] file; a 404 when the demo has none yet. */
    suspend fun loadDemoPath(demoName: String, kind: String): Path {
        val path = requireFolder()
        api.getDemo(path, demoName)
        // The file lookup blocks, so it runs on the IO dispatcher, and a cancellation interrupts
        // it there.
        val asset = runInterruptible(Dispatchers.IO) { resolveAsset(path, demoName, kind) }
        return asset ?: throw CodedException(404, "This demo has no $kind yet.")
    }

    /** Cancels the background work. */
    override fun close() {
        // This stops every job launched in this scope, not just one demo's work; a scope without a
        // Job is left as it is.
        scope.coroutineContext[Job]?.cancel()
    }

    /**
     * Write, or rewrite, the narrated script in the background, then the index page.
     *
     * With a [request] this is a rewrite: the demo's current scenes go to the writer along with it.
     */
    private fun writeScript(path: Path, demoName: String, request: String?) {
        // Without AI nothing is launched; the state stays not running and carries the reason until
        // a later write replaces it.
        if (!store.available) {
            // Without AI there is no script to write; the state says why and how to fix it.
            workStates[demoName] = WorkState(
                phase = "writing",
                running = false,
                problem = "AI is off, so the script cannot be written. Choose a model provider in " +
                    "the app's AI settings and write it again, or record without a script.",
            )
            return
        }
        transitionState(demoName, WorkState("writing", true, "Writing the script: the scenes to do and what the narrator says"))
        runWork(
            demoName, path,
            Work("demo-script", "Demo script", path.toString(), Link.demo(demoName)),
            "writing",
        ) { handle ->
            val demo = api.getDemo(path, demoName)
            // On a rewrite the current scenes are handed over as the script to change.
            val screens = demo.scenes
            // Existing scenes go to the writer only on a rewrite; a rewrite of a demo without
            // scenes is written from scratch with the request.
            val kept = if (request != null && screens.isNotEmpty()) NarratedScript(demo.title, screens.map(SceneFile::scene)) else null
            // The title goes to the writer only when the demo is titled; otherwise it is null and
            // the writer's own title is used below.
            val narrated = store.writeScript(ScriptWriting(demo.source, demo.title.takeIf { demo.titled }, kept, request))
            // A title already set is kept, and a written one is cut to 120 characters; the changes
            // and note a fit wrote are cleared with the old scenes.
            api.updateDemo(path, demoName, true) { current ->
                current.copy(
                    title = if (current.titled) current.title else narrated.title.take(120),
                    createdAt = System.currentTimeMillis(),
                    scenes = narrated.scenes.map { SceneFile(it.id, it.screen, it.voice, it.say) },
                    changes = emptyList(),
                    note = null,
                )
            }
            // 1 scene gives "1 scene written.", 3 give "3 scenes written."
            handle.setNote(narrated.scenes.size.toString() + " scene" + (if (narrated.scenes.size == 1) "" else "s") + " written.")
            writeIndexHtml(demoName, path)
        }
    }

    /**
     * Fit the script to the recorded take in the background, then write the index page.
     */
    private fun fitTake(path: Path, demoName: String) {
        transitionState(demoName, WorkState("fitting", true, "Fitting the take to the script"))
        runWork(
            demoName, path,
            Work("demo-fit", "Demo take", path.toString(), Link.demo(demoName)),
            "fitting",
        ) { handle ->
            val demo = api.getDemo(path, demoName)
            // A demo that has not been recorded fails the fit with a 409.
            val recording = demo.recording
                ?: throw CodedException(409, "This demo has no take yet: record it in Chrome first.")

            val recorded = flows.loadRecorded(recording)

            writeFiles(path, demoName, "fitting", "Finding where nothing moves in the take, to cut it")
            // A failure here does not stop the fit; a cancellation does.
            runCatching { flows.lineChanges(recorded.id) }.onFailure { e ->
                if (e is CancellationException) throw e
            }
            val fitted = fitScenes(path, demo, recorded)
            api.updateDemo(path, demoName, true) { current ->
                current.copy(
                    createdAt = System.currentTimeMillis(),
                    origin = recorded.flow.origin,
                    scenes = fitted.scenes,
                    changes = fitted.changes,
                    note = fitted.note,
                )
            }
            // Reports how many lines were written again, else the fit's note.
            handle.setNote(
                when {
                    // 2 changes give "2 lines written again to match the take."
                    fitted.changes.isNotEmpty() ->
                        fitted.changes.size.toString() + " line" + (if (fitted.changes.size == 1) "" else "s") + " written again to match the take."
                    else -> fitted.note ?: "The take follows the script."
                },
            )
            // The index page is written only after the fitted demo is stored.
            writeIndexHtml(demoName, path)
        }
    }
}
