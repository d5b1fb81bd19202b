package com.altatix.demo.video

import com.altatix.client.request.VideoDemoCreate
import com.altatix.client.response.VideoDemoResponse
import com.altatix.demo.chrome.ChromeFlows
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import app.demo.CodedException
import app.demo.CandidateSource
import app.demo.DemoRepository
import app.demo.Notifier
import app.demo.OptionalTool
import app.demo.ReconcilerModel
import app.demo.ScriptWriter
import app.demo.SpeechService

class VideoDemos(
    home: (Path?) -> Path,
    private val workspace: () -> Path?,
    private val recordings: ChromeFlows,
    private val notifier: Notifier,
    private val ffmpeg: suspend () -> Path?,
    private val code: CandidateSource,
    private val writer: ScriptWriter,
    private val reconciler: ReconcilerModel,
    private val speech: SpeechService?,
    private val check: OptionalTool,
    private val defaultVoice: String?,
) : AutoCloseable {
    /**
     * SupervisorJob keeps one failed background job from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val demoStore = DemoRepository(home)
    private val responses = MutableStateFlow<List<VideoDemoResponse>>(emptyList())
    private val workStates = ConcurrentHashMap<String, WorkState>()
    private val busyFlags = ConcurrentHashMap<String, AtomicBoolean>()
    private val pendingTexts = ConcurrentHashMap<String, String>()
    private val phaseLabels = ConcurrentHashMap<String, String>()
    private val activeId = AtomicReference<String?>(null)
    private val lock = Mutex()
    /**
     * Seeded from the wall clock times 1000 (5_000 ms gives 5_000_000), so a counter made later
     * starts above one made earlier.
     */
    private val sequenceCounter = AtomicLong(System.currentTimeMillis() * 1_000L)

    /** The current demo list; updated whenever it changes. */
    val demosFlow: StateFlow<List<VideoDemoResponse>> = responses.asStateFlow()

    /** A demo from what the user said, or from what their Chrome session showed. */
    suspend fun create(request: VideoDemoCreate): VideoDemoResponse {
        val path = requireFolder()
        // A blank recording id counts as no recording.
        val recording = request.recording?.takeIf { it.isNotBlank() }
        val hint = request.source?.trim().orEmpty()
        // Either a recording or a non-blank hint is required. Whitespace alone is rejected here.
        if (recording == null && hint.isEmpty()) {
            throw CodedException(
                400,
                "Paste what the demo should show, or drop a file that says it.",
            )
        }
        // The limit applies to the trimmed hint.
        if (hint.length > 400_000) {
            throw CodedException(
                413,
                "That is more than a script can be written from (400000 characters at most). " +
                    "Paste the part that describes this flow.",
            )
        }
        val recorded = recording?.let { recordings.find(it) }
        // An id that finds no recording passes this check. Only a found recording without video is
        // rejected.
        if (recorded != null && recorded.video == null) {
            throw CodedException(
                409,
                "This recording has no video, so no demo can be made of it. " +
                    "Record it again in Chrome.",
            )
        }
        // The user's title is trimmed and capped at 120 characters. Only a non-blank one locks the
        // title.
        val title = request.title?.trim()?.take(120)?.takeIf { it.isNotEmpty() }
        val now = System.currentTimeMillis()
        val demo = DemoFile(
            id = UUID.randomUUID().toString(),
            title = title ?: recorded?.flow?.title?.trim()?.take(120)?.takeIf { it.isNotEmpty() }
                ?: titleFrom(hint),
            createdAt = now,
            updatedAt = now,
            hint = hint,
            url = recorded?.flow?.origin.orEmpty(),
            recordingId = recording,
            // The default voice is used only when the speech service knows it.
            voice = defaultVoice?.let { voice -> speech?.findVoice(voice)?.let { defaultVoice } },
            titleLocked = title != null,
        )
        val saved = demoStore.save(path, demo)
        // A demo from a recording goes through fitTake. A hint-only demo becomes the active one
        // and starts work with no recording.
        if (recording != null) {
            fitTake(path, saved.id)
        } else {
            activeId.set(saved.id)
            startBackgroundJob(path, saved.id, null)
        }
        // Reloads the list so demosFlow shows the new demo before it is returned.
        loadResponses(path)
        return fetchDemo(saved.id)
    }

    /** All demos; an empty list while no workspace is set. */
    suspend fun listDemos(): List<VideoDemoResponse> {
        // Without a workspace the published list is cleared too, not just the result.
        val path = workspace() ?: run {
            responses.value = emptyList()
            return emptyList()
        }
        return loadResponses(path)
    }

    /** One demo by its id. */
    suspend fun fetchDemo(id: String): VideoDemoResponse {
        val path = requireFolder()
        // The response is built from one snapshot, so its state fields agree with each other.
        return withSnapshot { snapshot -> toResponse(path, demoStore.getDemo(path, id), snapshot) }
    }

    /** A copy of the in-memory work state, read in one go. */
    private class Snapshot(
        val createdAt: Long,
        val workStates: Map<String, WorkState>,
        val ids: Set<String>,
        val titles: Map<String, String>,
        val paths: Map<String, String>,
    )
}
