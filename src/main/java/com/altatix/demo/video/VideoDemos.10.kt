package com.altatix.demo.video

import com.altatix.client.request.ChromeStep
import com.altatix.client.request.DemoStep
import com.altatix.client.response.StepCall
import com.altatix.client.response.VideoDemoResponse
import com.altatix.demo.chrome.ChromeFlows
import com.altatix.demo.video.script.RecordedLine
import com.altatix.speech.Speech
import app.demo.CodedException
import app.demo.DemoPageExporter
import app.demo.DemoRepository
import app.demo.ReconcilerModel
import app.demo.ScriptWriter
import app.demo.SpeechService
import app.demo.StepDescriber
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VideoDemos(
    private val folderProvider: () -> Path?,
    private val chromeFlows: ChromeFlows,
    private val reconciler: ReconcilerModel,
    private val scriptWriter: ScriptWriter,
    private val repository: DemoRepository,
) : AutoCloseable {

    /**
     * Work state per demo id.
     */
    private val workStates = ConcurrentHashMap<String, WorkState>()

    // Demos with a build in flight.
    private val busyFlags = ConcurrentHashMap<String, AtomicBoolean>()

    // Per-demo status texts. Like the maps above, they are copied under the lock when a
    // snapshot is taken.
    private val pendingTexts = ConcurrentHashMap<String, String>()
    /**
     * Copied into Snapshot.paths, as pendingTexts is into titles.
     */
    private val phaseLabels = ConcurrentHashMap<String, String>()

    private val lock = Mutex()
    /**
     * Seeded from the clock and bumped once per snapshot, so each snapshot in this instance gets a
     * larger createdAt than the one before.
     */
    private val sequenceCounter = AtomicLong(System.currentTimeMillis())

    private class Snapshot(
        val createdAt: Long,
        val workStates: Map<String, WorkState>,
        val ids: Set<String>,
        val titles: Map<String, String>,
        val paths: Map<String, String>,
    )

    /**
     * The block runs while the lock is still held, so it must not call withSnapshot again: the
     * Mutex is not reentrant and would wait on itself.
     */
    private suspend fun <T> withSnapshot(block: suspend (Snapshot) -> T): T = lock.withLock {
        block(Snapshot(
            createdAt = sequenceCounter.incrementAndGet(),
            workStates = HashMap(workStates),
            ids = HashSet(busyFlags.keys),
            titles = HashMap(pendingTexts),
            paths = HashMap(phaseLabels),
        ))
    }

    /** Shapes one snapshot into the api response. No lock is held here while it renders. */
    private suspend fun renderPage(path: Path, file: DemoFile, snapshot: Snapshot): VideoDemoResponse {
        // A recording that fails to load or has no video counts as absent, and the page renders
        // without it.
        val resolvedRec = file.recording?.let { runCatching { chromeFlows.loadRecording(it) }.getOrNull() }
            ?.takeIf { it.video != null }
        val outline = resolvedRec?.let {
            // A failed scene load gives an empty outline instead of failing the page.
            runCatching { chromeFlows.loadScenes(it.id, true) }.getOrNull()
        } ?: emptyList()

        val speech = loadSpeech(file)
        // For demo "d1", scene "s1" is served at "/api/video-demos/d1/page/audio/s1.wav?v=…"; a
        // scene with no speech gets an empty v.
        val audioBase = "/api/video-demos/${file.id}/page"
        val scenes = DemoShape.buildShaped(
            file,
            resolvedRec?.flow,
            outline,
            speech.mapValues { it.value.durationMs },
        ) { id: String ->
            // The start of the wav's file name versions the url, so a new take is not served from cache.
            val version = speech[id]?.file?.fileName?.toString()?.take(12) ?: ""
            "$audioBase/audio/$id.wav?v=$version"
        }

        // State and busy flag come from the snapshot, not the live maps, so the display matches
        // that one moment even if a build starts or ends meanwhile.
        val state = snapshot.workStates[file.id]
        val busy = file.id in snapshot.ids
        // The response is built on the IO dispatcher and is interrupted if the caller is
        // cancelled.
        return runInterruptible(Dispatchers.IO) {
            VideoDemoResponse(
                demo              = file,
                display           = displayOf(file.id, state, busy, snapshot),
                scenes            = scenes,
                videoRecordingUrl = resolvedRec?.let { "/api/chrome/recordings/${it.id}/video" },
                lastSnapshot      = path.toString(),
                folders           = emptyList(),
                pipeline          = pipelineOf(this@VideoDemos, path, file.id),
            )
        }
    }

    /**
     * With no folder open, this fails with a 409.
     */
    private fun requireFolder(): Path = folderProvider()
        ?: throw CodedException(409, "Open a folder in wtfcode first.")

    /** One recorded step as a script line, with the calls it made appended. */
    private fun recordedLineOf(calls: List<List<StepCall>>, steps: List<ChromeStep>, index: Int): RecordedLine {
        // A step with no recorded calls gets no "(called …)" suffix; calls a and b give "text
        // (called a; b)".
        val called = (calls.getOrNull(index) ?: emptyList()).joinToString("; ") { describeCall(it) }
        // A step that describes to null becomes an empty text.
        val text = StepDescriber.describe(steps[index]) ?: ""
        return RecordedLine(
            index,
            text + (if (called.isEmpty()) "" else " (called $called)"),
            steps[index].pageTitle,
        )
    }

    /** A recorded step as a demo step; secret values are left out. */
    private fun demoStepOf(steps: List<ChromeStep>, index: Int): DemoStep {
        val action = steps[index].action
        val target = steps[index].target
        val value = steps[index].value
        return DemoStep(action, target, if (!steps[index].secret) value else null)
    }

    /**
     * Returns file as given; current is ignored.
     */
    private fun unchangedFile(file: DemoFile, current: DemoFile): DemoFile = file

    /** The demo re-pointed at a new recording, stamped with the current time. */
    private fun withRecording(recorded: ChromeFlows.Recorded, recordingId: String, file: DemoFile): DemoFile =
        file.copy(
            updatedAt = System.currentTimeMillis(),
            origin = recorded.flow.origin,
            recording = recordingId,
        )

    /**
     * Null when the value is unchanged.
     */
    private fun valueIfChanged(old: String, new: String): String? = new.takeIf { it != old }

    private fun textIfChanged(old: String, new: String): String? = new.takeIf { it != old }

    /** Exports the page as page.zip into the demo's folder. */
    private fun exportPage(
        response: VideoDemoResponse, source: Path, folder: Path, demoId: String, audio: Map<String, Speech>,
    ): Path {
        val target = repository.demoDir(folder, demoId).resolve("page.zip")
        return DemoPageExporter.export(response, source, target, audio)
    }

    private fun assetPathOf(folder: Path, first: String, second: String): Path =
        repository.assetPath(folder, first, second)

    /** Speech for every scene with spoken text; scenes that yield no speech are left out. */
    private fun speechOf(file: DemoFile, speechService: SpeechService, voice: String): Map<String, Speech> =
        file.scenes
            .filter { !it.spoken().isBlank() }
            .mapNotNull { scene -> speechService.speak(voice, scene.spoken())?.let { scene.id to it } }
            .toMap()

    /** Moves a running state from phase [from] to phase [to]; any other state is kept. */
    private fun advancePhase(from: String, to: String, key: String, current: WorkState): WorkState =
        if (current.running && current.state == from) current.copy(state = to) else current

    /** Keeps a state that is still running, otherwise puts [fresh] in its place. */
    private fun keepRunning(fresh: WorkState, key: String, current: WorkState?): WorkState =
        if (current != null && current.running) current else fresh
}
