package com.altatix.demo.video

import app.demo.CodedException
import app.demo.DemoRepository
import app.demo.ReconcilerModel
import app.demo.ScriptWriter
import app.demo.StepDescriber
import com.altatix.client.request.VideoDemoEdit
import com.altatix.client.request.VideoDemoSceneEdit
import com.altatix.client.response.ChromeScriptResponse
import com.altatix.client.response.ChromeScriptScene
import com.altatix.client.response.VideoDemoResponse
import com.altatix.client.response.VideoDemoScreenLine
import com.altatix.demo.chrome.ChromeFlows
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Runs the demo actions against whichever folder is open at the moment of each call; closable.
 */
class VideoDemos(
    // The folder the demos live in, asked for anew each time; null when none is open.
    private val folderProvider: () -> Path?,
    // Finds the Chrome recording a demo was made from.
    private val chromeFlows: ChromeFlows,
    private val store: ScriptWriter,
    private val ai: ReconcilerModel?,
    // Where the demos are written.
    private val demoStore: DemoRepository,
) : AutoCloseable {

    val responses = MutableStateFlow<List<VideoDemoResponse>>(emptyList())

    /**
     * Keyed by demo id and read from concurrent calls; a deleted demo's entry is dropped with it.
     */
    private val workStates = ConcurrentHashMap<String, WorkState>()

    // Which demo is being worked on.
    private val activeId = AtomicReference<String?>(null)

    private class Snapshot(
        val createdAt: Long,
        val workStates: Map<String, WorkState>,
        val ids: Set<String>,
        val titles: Map<String, String>,
        val paths: Map<String, String>,
    )

    /**
     * Edits the scene that plays at [atMs], or else the last one that started before it.
     */
    suspend fun editSceneAt(id: String, atMs: Long, text: String): VideoDemoResponse {
        val demo = fetchDemo(id)
        // untilMs is exclusive: with scenes 0–4000 and 5000–9000, 4000 and 4500 both fall back to
        // the first scene, and 9500 to the second.
        val scene = demo.scenes.firstOrNull { atMs in it.atMs until it.untilMs }
            ?: demo.scenes.lastOrNull { it.atMs <= atMs }
            ?: throw CodedException(404, "Nothing plays at that time in this demo.")
        return applyEdit(
            id,
            VideoDemoEdit(scenes = listOf(VideoDemoSceneEdit(scene.id, text, ""))),
        )
    }

    /** Puts the Chrome recording [recordingId] behind the demo and fits its take. */
    suspend fun rerecordDemo(id: String, recordingId: String): VideoDemoResponse {
        val path = requireFolder()
        // Refused before the recording is read or the demo file is written, so a busy demo is left
        // as it was.
        checkNotBusy(id)

        // Read before the demo file is touched, so a recording without video fails first.
        val recording = chromeFlows.findRecording(recordingId)
        if (recording.video == null) {
            throw CodedException(
                409,
                "This recording has no video, so no demo can be made of it. Record it again in Chrome.",
            )
        }

        demoStore.updateDemo(path, id, true) { demo ->
            withFlow(demo, recordingId, recording)
        }
        activeId.updateAndGet { existing -> if (existing == id) id else existing }
        fitTake(path, id)
        return fetchDemo(id)
    }

    /**
     * Fits the take of a demo that already has one, and returns the demo.
     */
    suspend fun renderDemo(id: String): VideoDemoResponse {
        val path = requireFolder()
        checkNotBusy(id)
        val demo = demoStore.getDemo(path, id)
        // Checked before fitTake so a demo that was never recorded fails with a 409.
        if (demo.recording == null) {
            throw CodedException(409, "This demo has no take yet: record it in Chrome first.")
        }
        fitTake(path, id)
        return fetchDemo(id)
    }

    /** Makes [id] the demo everything else works on, and returns it. */
    suspend fun selectDemo(id: String): VideoDemoResponse {
        val path = requireFolder()
        // Read only so an unknown id throws before it becomes active.
        demoStore.getDemo(path, id)
        activeId.set(id)
        loadResponses(path)
        return fetchDemo(id)
    }

    /**
     * The active demo as a Chrome script, or null when no folder or demo is open,
     * the demo can't be read, or it has no scenes.
     */
    suspend fun exportScript(): ChromeScriptResponse? {
        val path = folderProvider() ?: return null
        val id = activeId.get() ?: return null
        // Any failure to read the demo yields null, like having no demo at all.
        val demo = runCatching { demoStore.getDemo(path, id) }.getOrNull() ?: return null
        if (demo.scenes.isEmpty()) return null
        return ChromeScriptResponse(
            flowId = demo.id,
            flowTitle = demo.title,
            scenes = demo.scenes.map { scene ->
                ChromeScriptScene(
                    sceneId = scene.id,
                    voice = scene.voice,
                    screen = scene.screen.map { step ->
                        VideoDemoScreenLine(
                            action = step.action,
                            target = step.target,
                            value = step.value,
                            description = StepDescriber.describeDemoStep(step),
                        )
                    },
                )
            },
        )
    }

    suspend fun deleteDemo(id: String) {
        val path = requireFolder()
        checkNotBusy(id)
        demoStore.deleteDemo(path, id)
        // Otherwise the deleted id could still count as busy.
        workStates.remove(id)
        // Clears the selection only when it was this demo; another active demo stays selected.
        activeId.updateAndGet { existing -> if (existing == id) null else existing }
        loadResponses(path)
    }

    companion object
}
