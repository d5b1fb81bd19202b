package com.altatix.demo.video

import app.demo.CandidateSource
import app.demo.CodedException
import app.demo.DemoPageExporter
import app.demo.DemoRepository
import app.demo.Notifier
import app.demo.OptionalTool
import app.demo.ReconcilerModel
import app.demo.RequestMatcher
import app.demo.ScriptWriter
import app.demo.SpeechService
import app.demo.StepDescriber
import app.demo.TimelineBuilder
import app.demo.WorkHandle
import com.altatix.client.request.ChromeFlowRequest
import com.altatix.client.request.ChromeName
import com.altatix.client.request.ChromeStep
import com.altatix.client.request.DemoStep
import com.altatix.client.request.NarratedScript
import com.altatix.client.request.VideoDemoCreate
import com.altatix.client.request.VideoDemoEdit
import com.altatix.client.request.VideoDemoSceneEdit
import com.altatix.client.response.ChromeScriptResponse
import com.altatix.client.response.ChromeScriptScene
import com.altatix.client.response.ChromeVideoResponse
import com.altatix.client.response.DemoCandidate
import com.altatix.client.response.SceneStatus
import com.altatix.client.response.StepCall
import com.altatix.client.response.VideoDemoChange
import com.altatix.client.response.VideoDemoResponse
import com.altatix.client.response.VideoDemoScene
import com.altatix.client.response.VideoDemoScreenLine
import com.altatix.demo.chrome.ChromeFlows
import com.altatix.demo.video.render.DemoMp4
import com.altatix.demo.video.render.Overlays
import com.altatix.demo.video.render.Placed
import com.altatix.demo.video.render.SceneCut
import com.altatix.demo.video.script.AskedLine
import com.altatix.demo.video.script.Reconciling
import com.altatix.demo.video.script.ReconcilingScene
import com.altatix.demo.video.script.RecordedLine
import com.altatix.demo.video.script.ScriptAlign
import com.altatix.demo.video.script.ScriptWriting
import com.altatix.notification.Link
import com.altatix.notification.Work
import com.altatix.speech.Speech
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VideoDemos(
    home: (Path?) -> Path,
    internal val workspace: () -> Path?,
    private val recordings: ChromeFlows,
    internal val notifier: Notifier,
    private val ffmpeg: suspend () -> Path?,
    private val code: CandidateSource,
    private val writer: ScriptWriter,
    private val reconciler: ReconcilerModel,
    private val speech: SpeechService?,
    internal val check: OptionalTool,
    private val defaultVoice: String?,
) : AutoCloseable {
    /**
     * SupervisorJob keeps one failed background job from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    internal val demoStore = DemoRepository(home)
    private val responses = MutableStateFlow<List<VideoDemoResponse>>(emptyList())
    internal val workStates = ConcurrentHashMap<String, WorkState>()
    internal val busyFlags = ConcurrentHashMap<String, AtomicBoolean>()
    internal val pendingTexts = ConcurrentHashMap<String, String>()
    internal val phaseLabels = ConcurrentHashMap<String, String>()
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
        val recorded = recording?.let { recordings.loadRecorded(it) }
        // An id that finds no recording is refused by loadRecorded; a recording without video is
        // rejected here.
        if (recorded != null && recorded.video == null) {
            throw CodedException(
                409,
                "This recording has no video, so no demo can be made of it. " +
                    "Record it again in Chrome.",
            )
        }
        // The user's title is trimmed and capped at 120 characters. Only a non-blank one locks the
        // title.
        val title = request.title?.trim()?.take(MAX_TITLE_LENGTH)?.takeIf { it.isNotEmpty() }
        val now = System.currentTimeMillis()
        val demo = DemoFile(
            id = UUID.randomUUID().toString(),
            title = title ?: recorded?.flow?.title?.trim()?.take(MAX_TITLE_LENGTH)?.takeIf { it.isNotEmpty() }
                ?: titleFrom(hint),
            createdAt = now,
            updatedAt = now,
            source = hint,
            origin = recorded?.flow?.origin.orEmpty(),
            recording = recording,
            // The default voice is used only when the speech service knows it.
            voice = defaultVoice?.let { voice -> speech?.findVoice(voice)?.let { defaultVoice } },
            titled = title != null,
        )
        val saved = demoStore.saveDemo(path, demo)
        // A demo from a recording goes through fitTake. A hint-only demo becomes the active one
        // and starts work with no recording.
        if (recording != null) {
            fitTake(path, saved.id)
        } else {
            activeId.set(saved.id)
            writeScript(path, saved.id, null)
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
        return withSnapshot { snapshot -> renderPage(path, demoStore.getDemo(path, id), snapshot) }
    }

    /**
     * Writes a script for a demo that is not recorded yet and has a source or scenes to write
     * from.
     */
    suspend fun writeDemoScript(id: String, voice: String): VideoDemoResponse {
        val path = requireFolder()
        val file = demoStore.getDemo(path, id)
        if (file.recording != null) {
            throw CodedException(
                409,
                "This demo is recorded: change its lines one by one, or start a new demo to write another script.",
            )
        }
        // There must be a non-blank source or at least one scene.
        if (file.source.isBlank() && file.scenes.isEmpty()) {
            throw CodedException(409, "There is nothing to write a script from.")
        }
        // A blank voice is passed on as null.
        writeScript(path, id, voice.trim().ifEmpty { null })
        return fetchDemo(id)
    }

    /**
     * Edits a demo directly: per scene a new spoken line, a voice or removal, plus the demo's
     * title, voice and effect. At least one scene must survive.
     */
    suspend fun editDemo(id: String, edit: VideoDemoEdit): VideoDemoResponse {
        val path = requireFolder()
        checkNotBusy(id)
        val file = demoStore.getDemo(path, id)
        val byId = LinkedHashMap<String, VideoDemoSceneEdit>()
        // If a scene id appears twice, the later edit replaces the earlier one.
        for (sceneEdit in edit.scenes) byId[sceneEdit.id] = sceneEdit
        val unknown = byId.keys - file.scenes.map { it.id }.toSet()
        if (unknown.isNotEmpty()) {
            throw CodedException(400, "This demo has no scene ${unknown.joinToString()}.")
        }
        for (sceneEdit in byId.values) {
            // The 600-character limit is checked on the untrimmed text.
            if ((sceneEdit.voice?.length ?: 0) > 600 || (sceneEdit.say?.length ?: 0) > 600) {
                throw CodedException(400, "A line is at most 600 characters: say it in two scenes.")
            }
        }
        // A blank demo voice clears it, and a null one keeps the old voice. When speech is null,
        // every named voice is rejected.
        val voice = edit.voice?.trim()?.ifEmpty { null }
        if (voice != null && speech?.findVoice(voice) == null) {
            throw CodedException(400, "There is no voice $voice.")
        }
        edit.effect?.let {
            if (it !in VideoDemoResponse.EFFECTS) {
                throw CodedException(400, "An effect is one of ${VideoDemoResponse.EFFECTS.joinToString()}, not $it.")
            }
        }
        val scenes = ArrayList<SceneFile>()
        for (current in file.scenes) {
            val sceneEdit = byId[current.id]
            // With no edit a scene stays as it is, and remove drops it. Otherwise a null say keeps
            // the old line and a blank say clears it: say "  " trims to empty and becomes null.
            val scene = if (sceneEdit == null) {
                current
            } else if (sceneEdit.remove) {
                null
            } else {
                // A changed spoken line drops the scene's generated audio.
                current.copy(
                    voice = sceneEdit.voice?.trim() ?: current.voice,
                    say = sceneEdit.say?.trim()?.ifEmpty { null } ?: if (sceneEdit.say == null) current.say else null,
                ).let { copy ->
                    if (copy.spoken() == current.spoken()) copy else copy.copy(heard = null, heardOf = null)
                }
            }
            scene?.let(scenes::add)
        }
        // A demo that had no scenes before the edit may stay empty; only emptying a demo that had
        // scenes is refused.
        if (scenes.isEmpty() && file.scenes.isNotEmpty()) {
            throw CodedException(409, "A demo keeps at least one scene; delete the demo instead.")
        }
        // The title is cut to 120 characters first, so a blank title leaves the old one and does
        // not set titled.
        val renamed = edit.title?.trim()?.take(MAX_TITLE_LENGTH)?.ifEmpty { null }
        // `titled` stays set once the demo has been given a title.
        val newFile = file.copy(
            title = renamed ?: file.title,
            updatedAt = System.currentTimeMillis(),
            scenes = scenes,
            voice = if (edit.voice != null) voice else file.voice,
            titled = file.titled || renamed != null,
            effect = edit.effect ?: file.effect,
        )
        // updatedAt is left out because it differs on every edit, so a title-only or voice-only
        // change still counts.
        val changed = newFile.scenes != file.scenes ||
            newFile.voice != file.voice ||
            newFile.title != file.title ||
            newFile.effect != file.effect
        // Merges the edited file into the one the store holds.
        demoStore.updateDemo(path, id, changed) { fresh -> firstOf(newFile, fresh) }
        workStates.remove(id)
        loadResponses(path)
        startBackgroundJob(id, path)
        return fetchDemo(id)
    }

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
        val recording = recordings.loadRecorded(recordingId)
        if (recording.video == null) {
            throw CodedException(
                409,
                "This recording has no video, so no demo can be made of it. Record it again in Chrome.",
            )
        }

        demoStore.updateDemo(path, id, true) { demo ->
            withRecording(recording, recordingId, demo)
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
        val path = workspace() ?: return null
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

    /**
     * The demo's page as rendered by [DemoPageExporter], pointing at the
     * recorded video of its take.
     */
    suspend fun getDemoLink(demoId: String): String {
        val folder = requireFolder()
        val file = demoStore.getDemo(folder, demoId)
        /**
         * A demo with no take answers 409 here, while the file and clip lookups answer 404.
         */
        val recordingId = file.recording ?: throw CodedException(
            409,
            "This demo has no take yet: record it in Chrome first.",
        )
        val video = recordings.getVideo(recordingId)
        val page = fetchDemo(demoId)
        return DemoPageExporter.renderHtml(page, DemoPageExporter.videoFileName(video))
    }

    /**
     * The recorded video file of a demo's take.
     */
    suspend fun getRecordingFile(demoId: String): Path {
        val folder = requireFolder()
        val file = demoStore.getDemo(folder, demoId)
        val recordingId = file.recording ?: throw CodedException(
            404,
            "This demo has no take yet: record it in Chrome first.",
        )
        return recordings.getVideo(recordingId)
    }

    /**
     * A clip cut from the demo's recorded flow.
     */
    suspend fun exportClip(demoId: String): Path {
        val folder = requireFolder()
        val file = demoStore.getDemo(folder, demoId)
        val recordingId = file.recording ?: throw CodedException(
            404,
            "This demo has no take yet: record it in Chrome first.",
        )
        val recordedFlow = recordings.loadRecorded(recordingId)
        // A take whose flow has no video is refused with the same 404 as a demo with no take.
        val video = recordedFlow.flow.video
            ?: throw CodedException(404, "This demo has no take yet: record it in Chrome first.")
        // The clip starts 700 ms past the first step that has a description,
        // measured from the video's start; with no such step, 700 ms in.
        val firstShown = recordedFlow.flow.steps.firstOrNull { step ->
            StepDescriber.describeChromeStep(step) != null
        }?.let { step -> step.at - video.startedAt } ?: 0L
        // With the first described step at 10,500 and the video started at 10,000, the offset is
        // 500 and the clip starts at 1,200 ms.
        val startMs = firstShown + 700L
        return recordings.getFrame(recordedFlow.id, startMs)
    }

    /**
     * One scene's narration file, looked up by the scene's id.
     */
    suspend fun getSceneSpeechFile(demoId: String, sceneId: String): Path {
        val folder = requireFolder()
        val file = demoStore.getDemo(folder, demoId)
        // A missing scene and a scene whose spoken() is null both answer 404.
        val word = file.scenes.find { it.id == sceneId }?.spoken()
            ?: throw CodedException(404, "This demo has no scene $sceneId.")
        val voice = file.voice ?: throw CodedException(404, "This demo has no voice.")
        // With no speech service, or nothing cached for this voice and text, this is null and the
        // call answers 404.
        val speech = speech?.find(voice, word)
        return speech?.file ?: throw CodedException(404, "Scene $sceneId has not been read aloud yet.")
    }

    /**
     * Renders the demo from its recorded video, its page and its scenes'
     * narration files on an IO thread, and returns the produced file.
     */
    suspend fun renderVideo(demoId: String): Path {
        val folder = requireFolder()
        val file = demoStore.getDemo(folder, demoId)
        // Checked before any lookup or rendering, so a demo with no take fails without touching
        // the recording or narration files.
        val recordingId = file.recording ?: throw CodedException(
            409,
            "This demo has no take yet: record it in Chrome first.",
        )
        val video = recordings.getVideo(recordingId)
        val resolved = fetchDemo(demoId)
        val speech = loadSpeech(file)

        // The render blocks, so it runs on an IO thread. Cancelling the caller interrupts that
        // thread instead of waiting for it to finish.
        return runInterruptible(Dispatchers.IO) {
            exportPage(resolved, video, folder, demoId, speech)
        }
    }

    // --- MP4 export ---------------------------------------------------------------------------

    suspend fun exportMp4(demoId: String): VideoDemoResponse {
        val folder = requireFolder()
        val ffmpegPath =
            ffmpeg() ?: throw CodedException(
                503,
                "Demos need FFmpeg for their video, pictures and MP4, and it is not installed." +
                    " Install it from Demo Studio (Install FFmpeg), or on macOS with" +
                    " brew install ffmpeg, or set WTFCODE_FFMPEG to its path, then try again.",
            )
        val demo = demoStore.getDemo(folder, demoId)
        // All three checks run before the state is set to exporting, so a failed one throws without
        // touching the work state.
        val take =
            demo.recording
                ?: throw CodedException(409, "This demo has no take yet: record it in Chrome first.")
        val video = recordings.getVideo(take)
        transitionState(demoId, WorkState("exporting", true, "Making the MP4"))
        loadResponses(folder)
        runWork(
            demoId,
            folder,
            Work(
                "demo",
                "Video · ${demo.title}",
                folder.toString(),
                Link.forDemo(demoId),
                true,
            ),
            "exporting",
        ) { handle ->
            val fresh = demoStore.getDemo(folder, demoId)
            val response = fetchDemo(demoId)
            val timeline =
                response.timeline ?: throw CodedException(409, "This demo has no take yet: record it in Chrome first.")
            val lines = handleFile(fresh)

            // Frames from the scene's own start, never before it.
            fun sceneFrame(
                scene: VideoDemoScene,
                ms: Long,
            ): Int = TimelineBuilder.msToFrames((ms - scene.atMs).coerceAtLeast(0L))

            val scenes =
                response.scenes.map { scene ->
                    val cuts = timeline.segments.filter { it.scene == scene.id }
                    val wantFrames = cuts.sumOf { it.frames }
                    // Audio length wins over the cut length, so the voice bubble can run longer or shorter
                    // than the scene's cuts; overlays are still built against wantFrames.
                    val sceneFrames = scene.audioMs?.let(TimelineBuilder::msToFrames) ?: wantFrames
                    val bubbles =
                        buildList {
                            if (scene.voice.isNotBlank()) add(Overlays.Cue(0, sceneFrames, scene.voice))
                            scene.rings.mapTo(this) { ring ->
                                Overlays.Cue(
                                    sceneFrame(scene, ring.atMs),
                                    sceneFrame(scene, ring.untilMs),
                                    ring = Placed(ring.box, ring.viewport),
                                )
                            }
                            scene.box?.let { box ->
                                add(Overlays.Cue(
                                    sceneFrame(scene, box.atMs),
                                    sceneFrame(scene, box.untilMs),
                                    box = Placed(box.box, box.viewport),
                                ))
                            }
                        }
                    val moves =
                        scene.camera.map { move ->
                            SceneCut.Move(
                                from = sceneFrame(scene, move.atMs),
                                until = sceneFrame(scene, move.untilMs),
                                x = move.x,
                                y = move.y,
                                zoom = move.scale,
                                ease = TimelineBuilder.msToFrames(move.transitionMs),
                            )
                        }
                    SceneCut(
                        scene.id,
                        cuts,
                        Overlays.buildShown(bubbles, wantFrames),
                        lines[scene.id]?.file,
                        scene.atMs,
                        fresh.effect,
                        moves,
                    )
                }
            val speech =
                response.scenes
                    .filter { it.voice.isNotBlank() }
                    .map { scene ->
                        val end = scene.atMs + (scene.audioMs ?: (scene.untilMs - scene.atMs))
                        DemoMp4.Said(scene.voice, scene.atMs, end)
                    }
            // Blocking file work runs on the IO pool, and cancelling the work interrupts it.
            val exportDir = runInterruptible(Dispatchers.IO) { demoStore.createExportDirectory(folder, demoId) }
            val result =
                DemoMp4.render(
                    ffmpeg = ffmpegPath,
                    source = video,
                    videoWidth = response.video?.width ?: 0,
                    videoHeight = response.video?.height ?: 0,
                    scenes = scenes,
                    speech = speech,
                    exportDir = exportDir,
                    scenesDir = exportDir.resolve("scenes"),
                    newStep = { sceneId, file -> saveScene(folder, demoId, sceneId, file) },
                )
            // For one encoded scene this reads "1 scene encoded", for three "3 scenes encoded".
            val message =
                if (result.encoded == 0) "The MP4 and its subtitles are ready."
                else "The MP4 and its subtitles are ready: ${result.encoded} scene" +
                    "${if (result.encoded == 1) "" else "s"} encoded."
            handle.done(message)
        }
        // The demo is read again after the work is started and returned from here.
        return fetchDemo(demoId)
    }

    /** The path of the demo's [kind] file; a 404 when the demo has none yet. */
    suspend fun loadDemoPath(demoId: String, kind: String): Path {
        val path = requireFolder()
        demoStore.getDemo(path, demoId)
        // The file lookup blocks, so it runs on the IO dispatcher, and a cancellation interrupts
        // it there.
        val asset = runInterruptible(Dispatchers.IO) { resolveAsset(path, demoId, kind) }
        return asset ?: throw CodedException(404, "This demo has no $kind yet.")
    }

    /**
     * Write, or rewrite, the narrated script in the background, then the index page.
     *
     * With a [request] this is a rewrite: the demo's current scenes go to the writer along with it.
     */
    private fun writeScript(path: Path, demoId: String, request: String?) {
        // Without AI nothing is launched; the state stays not running and carries the reason until
        // a later write replaces it.
        if (!writer.available) {
            // Without AI there is no script to write; the state says why and how to fix it.
            workStates[demoId] = WorkState(
                state = "writing",
                running = false,
                problem = "AI is off, so the script cannot be written. Choose a model provider in " +
                    "the app's AI settings and write it again, or record without a script.",
            )
            return
        }
        transitionState(demoId, WorkState("writing", true, "Writing the script: the scenes to do and what the narrator says"))
        runWork(
            demoId, path,
            Work("demo-script", "Demo script", path.toString(), Link.forDemo(demoId)),
            "writing",
        ) { handle ->
            val demo = demoStore.getDemo(path, demoId)
            // On a rewrite the current scenes are handed over as the script to change.
            val screens = demo.scenes
            // Existing scenes go to the writer only on a rewrite; a rewrite of a demo without
            // scenes is written from scratch with the request.
            val kept = if (request != null && screens.isNotEmpty()) NarratedScript(demo.title, screens.map(SceneFile::scene)) else null
            // The title goes to the writer only when the demo is titled; otherwise it is null and
            // the writer's own title is used below.
            val narrated = writer.writeScript(ScriptWriting(demo.source, demo.title.takeIf { demo.titled }, kept, request))
            // A title already set is kept, and a written one is cut to 120 characters; the changes
            // and note a fit wrote are cleared with the old scenes.
            demoStore.updateDemo(path, demoId, true) { current ->
                current.copy(
                    title = if (current.titled) current.title else narrated.title.take(MAX_TITLE_LENGTH),
                    createdAt = System.currentTimeMillis(),
                    scenes = narrated.scenes.map { SceneFile(it.id, it.screen, it.voice, it.say) },
                    changes = emptyList(),
                    note = null,
                )
            }
            // 1 scene gives "1 scene written.", 3 give "3 scenes written."
            handle.done(narrated.scenes.size.toString() + " scene" + (if (narrated.scenes.size == 1) "" else "s") + " written.")
            writeIndexHtml(demoId, path)
        }
    }

    /**
     * Fit the script to the recorded take in the background, then write the index page.
     */
    private fun fitTake(path: Path, demoId: String) {
        transitionState(demoId, WorkState("fitting", true, "Fitting the take to the script"))
        runWork(
            demoId, path,
            Work("demo-fit", "Demo take", path.toString(), Link.forDemo(demoId)),
            "fitting",
        ) { handle ->
            val demo = demoStore.getDemo(path, demoId)
            // A demo that has not been recorded fails the fit with a 409.
            val recording = demo.recording
                ?: throw CodedException(409, "This demo has no take yet: record it in Chrome first.")

            val recorded = recordings.loadRecorded(recording)

            updateWorkState(path, demoId, "fitting", "Finding where nothing moves in the take, to cut it")
            // A failure here does not stop the fit; a cancellation does.
            runCatching { recordings.loadStills(recorded.id) }.onFailure { e ->
                if (e is CancellationException) throw e
            }
            val fitted = fit(path, demo, recorded)
            demoStore.updateDemo(path, demoId, true) { current ->
                current.copy(
                    createdAt = System.currentTimeMillis(),
                    origin = recorded.flow.origin,
                    scenes = fitted.scenes,
                    changes = fitted.changes,
                    note = fitted.note,
                )
            }
            // Reports how many lines were written again, else the fit's note.
            handle.done(
                when {
                    // 2 changes give "2 lines written again to match the take."
                    fitted.changes.isNotEmpty() ->
                        fitted.changes.size.toString() + " line" + (if (fitted.changes.size == 1) "" else "s") + " written again to match the take."
                    else -> fitted.note ?: "The take follows the script."
                },
            )
            // The index page is written only after the fitted demo is stored.
            writeIndexHtml(demoId, path)
        }
    }

    /**
     * Fits a recorded take to the scenes of [demo]. Scenes that no longer match what was
     * recorded are written again by the model when it is available.
     */
    private suspend fun fit(
        path: Path,
        demo: DemoFile,
        recorded: ChromeFlows.Recorded,
    ): Fitted {
        val flow = recorded.flow
        val steps = flow.steps
        if (demo.scenes.isNotEmpty()) {
            // This progress update is sent only when there is a script to line up with.
            updateWorkState(path, demo.id, "fitting", "Lining up the ${steps.size} steps you did with the script")
        }
        val alignment = ScriptAlign.align(demo.scenes.map { it.scene() }, steps)
        val stepTimes = steps.map { it.at }
        // These groups tie recorded requests to step times. recordedLineOf reads them for every
        // recorded line sent to the model.
        val groups = RequestMatcher.groupStepCalls(stepTimes, flow.requests, fetchCandidates())

        // Without a script, or when the take does not follow it, the scenes are written
        // from the recorded steps instead.
        if (demo.scenes.isEmpty() || !alignment.followed) {
            // Only steps that have a description get a scene.
            val indices = steps.indices.filter { StepDescriber.describeChromeStep(steps[it]) != null }
            // Fails with 409 when no recorded step has a description, because there would be no
            // scene to write.
            if (indices.isEmpty()) throw CodedException(
                409,
                "Nothing a viewer would notice was recorded: click through the flow and record it again.",
            )
            val notFollowed =
                "The take does not follow the script, so the scenes were written from what was recorded."
            // The note is shown only when a script existed and the take did not follow it. Without
            // a script it is null.
            val note = notFollowed.takeIf { demo.scenes.isNotEmpty() }
            // Without the model, scene ids are 1-based step numbers, so step index 0 becomes
            // "step-1". Each scene's lines and steps hold only that step's index.
            if (!reconciler.available) {
                // One scene per step, voiced with the step's plain description.
                val scenes =
                    indices.map { i ->
                        SceneFile(id = "step-${i + 1}", screen = listOf(demoStepOf(steps, i)), voice = StepDescriber.describeChromeStep(steps[i]).orEmpty(), status = "written", lines = listOf(i), steps = listOf(i))
                    }
                return Fitted(
                    scenes,
                    emptyList(),
                    listOfNotNull(
                        note,
                        "AI is off, so each step got a plain line. Turn it on and fit the take again for a narration.",
                    ).joinToString(" "),
                )
            }
            updateWorkState(path, demo.id, "fitting", "Writing the scenes and what the narrator says from the ${indices.size} steps you did")
            val scenes =
                reconciler
                    .reconcile(
                        Reconciling(
                            title = demo.title,
                            origin = flow.origin,
                            scenes = emptyList(),
                            loose = indices.map { recordedLineOf(groups, steps, it) },
                            guidance = demo.source,
                        ),
                    ).map { r ->
                        SceneFile(id = r.id, screen = r.steps.map { demoStepOf(steps, it) }, voice = r.voice, say = r.say, status = "written", lines = r.steps, steps = r.steps)
                    }
            return Fitted(scenes, emptyList(), note)
        }
        // The take follows the script: every scene keeps its words, and only the ones whose
        // status differs from the take are written again.
        val zipped =
            demo.scenes.zip(alignment.scenes) { file, scene ->
                file.copy(status = scene.status, lines = scene.lines.map { it ?: -1 }, steps = scene.steps, highlight = null)
            }
        val differing = zipped.filter { it.status in SceneStatus.DIFFERS }
        // When every scene matches the take, the model is not called and no note is given.
        if (differing.isEmpty()) return Fitted(zipped, emptyList(), null)
        // Gives "1 line" for one scene and "3 lines" for three.
        val linesLabel = "${differing.size} line${if (differing.size == 1) "" else "s"}"
        if (!reconciler.available) {
            return Fitted(
                zipped,
                emptyList(),
                "AI is off, so $linesLabel that differ from the take were not written again. Turn it on and fit the take again.",
            )
        }
        // Only the scenes that differ get a rendered clip and their names.
        val reconciling =
            Reconciling(
                title = demo.title,
                origin = flow.origin,
                scenes =
                    zipped.zip(alignment.scenes).mapIndexed { index, (file, scene) ->
                        val differs = file.status in SceneStatus.DIFFERS
                        // Only differing scenes are marked clean and get a rendered frame and
                        // scene names. An asked line counts as recorded when its line index is
                        // zero or more, since unmatched lines were stored as -1 above.
                        ReconcilingScene(
                            id = file.id,
                            voice = file.voice,
                            asked =
                                file.screen.mapIndexed { i, step ->
                                    AskedLine(StepDescriber.describeDemoStep(step), (file.lines.getOrElse(i) { -1 }) >= 0)
                                },
                            extras = scene.extras.map { recordedLineOf(groups, steps, it) },
                            differs = differs,
                            picture = if (differs) scenePicture(recorded, zipped, index) else null,
                            names = if (differs) sceneNames(flow, zipped, index) else emptyList(),
                        )
                    },
                guidance = demo.source,
            )
        updateWorkState(path, demo.id, "fitting", "Writing again the $linesLabel that no longer match what you did")
        val byScene =
            try {
                // With duplicate ids from the model, associateBy keeps the last one.
                reconciler.reconcile(reconciling).associateBy { it.id }
            } catch (e: CancellationException) {
                // Cancellation stops the fit; it is not reported as a failure.
                throw e
            } catch (e: Exception) {
                // An exception without a message is reported by its class name, e.g.
                // "IllegalStateException".
                val message = e.message ?: e.javaClass.simpleName
                return Fitted(
                    zipped,
                    emptyList(),
                    "$linesLabel that differ from the take could not be written again ($message)." +
                        " Fit the take again to retry.",
                )
            }
        val changes =
            differing.mapNotNull { file ->
                byScene[file.id]?.takeIf { it.voice != file.voice }?.let {
                    VideoDemoChange(
                        scene = file.id,
                        from = file.voice,
                        to = it.voice,
                        why = it.why,
                    )
                }
            }
        return Fitted(
            zipped.map { file ->
                val r = byScene[file.id] ?: return@map file
                // This positional copy keeps the scene's id, screen, status, lines and steps from
                // the alignment and takes voice, say and highlight from the model's answer.
                file.copy(file.id, file.screen, r.voice, r.say, file.status, file.lines, file.steps, r.highlight, null, null)
            },
            changes,
            null,
        )
    }

    /**
     * Returns where the scene ends, in ms from the recording's start, kept within 0..durationMs; 0
     * without a video. Example: startedAt 1000, last own step at 3500 gives 2500 + 700 = 3200.
     */
    private fun sceneEndMs(flow: ChromeFlowRequest, scenes: List<SceneFile>, index: Int): Long {
        val video = flow.video ?: return 0L
        val ownSteps = scenes[index].steps
            .mapNotNull { flow.steps.getOrNull(it) }
        // A scene without steps of its own ends 100 ms before the next scene's first step
        val held = if (ownSteps.isEmpty()) {
            // Uses the earliest valid step of the nearest later scene that has one; with none left, the
            // scene runs to the recording's end.
            scenes.drop(index + 1)
                .firstNotNullOfOrNull { scene ->
                    scene.steps.mapNotNull { flow.steps.getOrNull(it) }.minOfOrNull { it.at }
                }
                ?.minus(video.startedAt)
                ?.minus(100)
                ?: video.durationMs
        } else {
            // Otherwise it ends 700 ms after its last step
            val lastStep = ownSteps.maxOf { it.at } - video.startedAt
            lastStep + 700
        }
        return held.coerceIn(0L, video.durationMs)
    }

    /** Null when the call to [ChromeFlows] fails. */
    private suspend fun scenePicture(
        recorded: ChromeFlows.Recorded,
        scenes: List<SceneFile>,
        index: Int,
    ): Path? = try {
        recordings.getFrame(recorded.id, sceneEndMs(recorded.flow, scenes, index))
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation still propagates instead of turning into null.
        throw e
    } catch (t: Exception) {
        null
    }

    private fun sceneNames(flow: ChromeFlowRequest, scenes: List<SceneFile>, index: Int): List<ChromeName> {
        val own = scenes[index].steps
        // The step after the scene's last is included too. Example: own [3, 5] reads steps 3, 5 and 6;
        // a scene without steps uses the step after earlier scenes' last, or step 0.
        val end = own.maxOrNull() ?: scenes.take(index).flatMap { it.steps }.maxOrNull() ?: -1
        return (own + listOf(end + 1)).mapNotNull { flow.steps.getOrNull(it) }
            .flatMap { it.names }
            .distinctBy { it.role to it.name }
    }

    private fun startBackgroundJob(demoId: String, path: Path) {
        val service = speech ?: return
        val busy = AtomicBoolean(true)
        /**
         * putIfAbsent leaves at most one job per demo.
         */
        val previous = busyFlags.putIfAbsent(demoId, busy)
        if (previous != null) {
            previous.set(true) // already running: set its flag instead of starting another
            return
        }
        phaseLabels.remove(demoId)
        scope.launch { VoiceCheck(busy, this@VideoDemos, path, demoId, service)() }
    }

    private suspend fun loadSpeech(demo: DemoFile): Map<String, Speech> {
        val voice = demo.voice ?: return emptyMap()
        val service = speech ?: return emptyMap()
        // runInterruptible lets cancellation interrupt the blocking transcription thread.
        return runInterruptible(Dispatchers.IO) { speechOf(demo, service, voice) }
    }

    private fun checkNotBusy(demoId: String) {
        when (workStates[demoId]?.takeIf { it.running }?.state) {
            "fitting" -> throw CodedException(409, "This demo's take is being fitted to its script. Wait for it.")
            "exporting" -> throw CodedException(409, "This demo's MP4 is being made. Wait for it.")
            "writing" -> throw CodedException(409, "This demo's script is being written. Wait for it.")
            else -> Unit
        }
    }

    private suspend fun updateWorkState(
        path: Path,
        demoId: String,
        stateName: String,
        notice: String,
    ) {
        // Only the status changes, and only while the same state is still running.
        workStates.computeIfPresent(demoId) { _, current ->
            if (!current.running || current.state != stateName) current
            else WorkState(
                state = stateName,
                running = current.running,
                phase = notice,
                problem = current.problem,
            )
        }
        loadResponses(path)
    }

    /** Puts the new state unless a job is running; a running job is then reported. */
    private fun transitionState(demoId: String, transitioned: WorkState) {
        // The identity check shows the running entry was kept.
        if (workStates.compute(demoId) { _, current ->
                if (current?.running == true) current
                else transitioned
            } !== transitioned) checkNotBusy(demoId)
    }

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
            val handle = notifier.begin(work)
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
                val message = cause.message?.takeIf { it.isNotBlank() }
                    ?: when (stage) {
                        "writing" -> "The script could not be written."
                        "fitting" -> "The take could not be fitted to the script."
                        else -> "The MP4 could not be made."
                    }
                // Only a failure leaves a state behind; success and cancellation remove the entry
                // for [workId].
                workStates[workId] = WorkState(
                    stage,
                    false,
                    problem = message,
                )
                handle.fail(message)
            } finally {
                // This runs after success, failure and cancellation alike. Reload errors are
                // swallowed so they cannot replace the work's own outcome.
                if (workspace() == path) {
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
            code.candidates()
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
    internal suspend fun loadResponses(path: Path): List<VideoDemoResponse> {
        return withSnapshot { snapshot ->
            val items = demoStore.listDemos(path)
            // Files that fail are dropped, and the rest are ordered newest first by createdAt.
            val built = items
                .mapNotNull { file ->
                    runCatching { renderPage(path, file, snapshot) }.getOrNull()
                }
                .sortedWith(compareByDescending { it.createdAt })
            // Only publish while [path] is still the current one.
            if (workspace() == path) {
                responses.value = built
            }
            // The list is returned even when it was not published.
            built
        }
    }

    /**
     * The block runs while the lock is still held, so it must not call withSnapshot again: the
     * Mutex is not reentrant and would wait on itself.
     */
    private suspend fun <T> withSnapshot(block: suspend (Snapshot) -> T): T = lock.withLock {
        block(Snapshot(
            createdAt = sequenceCounter.incrementAndGet(),
            workStates = HashMap(workStates),
            busyIds = HashSet(busyFlags.keys),
            pendingTexts = HashMap(pendingTexts),
            phaseLabels = HashMap(phaseLabels),
        ))
    }

    /** Shapes one snapshot into the api response. No lock is held here while it renders. */
    private suspend fun renderPage(path: Path, file: DemoFile, snapshot: Snapshot): VideoDemoResponse {
        // A recording that fails to load or has no video counts as absent, and the page renders
        // without it.
        val recorded = file.recording?.let { runCatching { recordings.loadRecorded(it) }.getOrNull() }
            ?.takeIf { it.video != null }
        val outline = recorded?.let {
            // A failed scene load gives an empty outline instead of failing the page.
            runCatching { recordings.loadStills(it.id, cachedOnly = true) }.getOrNull()
        } ?: emptyList()

        val speech = loadSpeech(file)
        // For demo "d1", scene "s1" is served at "/api/video-demos/d1/page/audio/s1.wav?v=…"; a
        // scene with no speech gets an empty v.
        val audioBase = "/api/video-demos/${file.id}/page"
        val shaped = DemoShape.buildShaped(
            file,
            recorded?.flow,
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
        val busy = file.id in snapshot.busyIds
        // The response is built on the IO dispatcher and is interrupted if the caller is
        // cancelled.
        return runInterruptible(Dispatchers.IO) {
            buildResponse(recorded, file, shaped, this@VideoDemos, state, snapshot, path, audioBase, busy)
        }
    }

    /**
     * With no folder open, this fails with a 409.
     */
    private fun requireFolder(): Path = workspace()
        ?: throw CodedException(409, "Open a folder in wtfcode first.")

    /** One recorded step as a script line, with the calls it made appended. */
    private fun recordedLineOf(calls: List<List<StepCall>>, steps: List<ChromeStep>, index: Int): RecordedLine {
        // A step with no recorded calls gets no "(called …)" suffix; calls a and b give "text
        // (called a; b)".
        val called = (calls.getOrNull(index) ?: emptyList()).joinToString("; ") { describeStep(it) }
        // A step that describes to null becomes an empty text.
        val text = StepDescriber.describeChromeStep(steps[index]) ?: ""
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
        val target = demoStore.demoDir(folder, demoId).resolve("page.zip")
        return DemoPageExporter.export(response, source, target, audio)
    }

    private fun assetPathOf(folder: Path, first: String, second: String): Path =
        demoStore.assetPath(folder, first, second)

    /** Speech for every scene with spoken text; scenes that yield no speech are left out. */
    private fun speechOf(file: DemoFile, speechService: SpeechService, voice: String): Map<String, Speech> =
        file.scenes
            .filter { !it.spoken().isBlank() }
            .mapNotNull { scene -> speechService.synthesize(voice, scene.spoken())?.let { scene.id to it } }
            .toMap()

    /** Moves a running state from phase [from] to phase [to]; any other state is kept. */
    private fun advancePhase(from: String, to: String, key: String, current: WorkState): WorkState =
        if (current.running && current.state == from) current.copy(state = to) else current

    /** Keeps a state that is still running, otherwise puts [fresh] in its place. */
    private fun keepRunning(fresh: WorkState, key: String, current: WorkState?): WorkState =
        if (current != null && current.running) current else fresh

    /** Edits a demo as [editDemo] does. */
    private suspend fun applyEdit(id: String, edit: VideoDemoEdit): VideoDemoResponse = editDemo(id, edit)

    /** The edited file wins over the one the store holds. */
    private fun firstOf(edited: DemoFile, stored: DemoFile): DemoFile = edited

    /** The scenes' speech files for the MP4, by scene id. */
    private suspend fun handleFile(demo: DemoFile): Map<String, Speech> = loadSpeech(demo)

    /** Shows which scene the MP4 is encoding, as "Scene i of n". */
    private suspend fun saveScene(folder: Path, demoId: String, sceneId: String, file: Path) {
        val scenes = demoStore.getDemo(folder, demoId).scenes
        SceneExportStep(this, demoId, folder).create(scenes.indexOfFirst { it.id == sceneId } + 1, scenes.size)
    }

    /** Writes the demo's page, index.html, into its folder once it has a take with video. */
    private suspend fun writeIndexHtml(demoId: String, path: Path) {
        val recording = demoStore.getDemo(path, demoId).recording ?: return
        val video = runCatching { recordings.getVideo(recording) }.getOrNull() ?: return
        val html = DemoPageExporter.renderHtml(fetchDemo(demoId), DemoPageExporter.videoFileName(video))
        runInterruptible(Dispatchers.IO) { Files.writeString(demoStore.demoDir(path, demoId).resolve("index.html"), html) }
    }

    /** The demo's file named [name], when it exists. */
    private fun resolveAsset(path: Path, demoId: String, name: String): Path? =
        assetPathOf(path, demoId, name).takeIf { Files.exists(it) }

    /** Cancels the background work. */
    override fun close() {
        scope.cancel()
    }

    /** A copy of the in-memory work state, read in one go. */
    private class Snapshot(
        val createdAt: Long,
        val workStates: Map<String, WorkState>,
        val busyIds: Set<String>,
        val pendingTexts: Map<String, String>,
        val phaseLabels: Map<String, String>,
    )

    private data class Fitted(val scenes: List<SceneFile>, val changes: List<VideoDemoChange>, val note: String?)

    companion object {
        /** Longer titles are cut to this many characters. */
        const val MAX_TITLE_LENGTH = 120

        // Uses the first non-blank cleaned line, capped at 120 characters. Falls back to "Demo" for an
        // empty or all-blank script.
        fun titleFrom(script: String): String =
            script.lineSequence().map(::cleanLine).firstOrNull { it.isNotEmpty() }?.take(MAX_TITLE_LENGTH) ?: "Demo"

        fun toZipName(title: String): String = "${DemoPageExporter.slugify(title)}.zip"

        // Trims, strips leading '#', then trims again. "## Intro " becomes "Intro", and a lone "#"
        // becomes empty so it gets skipped.
        private fun cleanLine(line: String): String = line.trim().trimStart('#').trim()

        // Assembles one demo's response from its stored file, its recording and any running work.
        private fun buildResponse(
            recorded: ChromeFlows.Recorded?,
            file: DemoFile,
            shaped: DemoShape.Shaped,
            demos: VideoDemos,
            state: WorkState?,
            snapshot: Snapshot,
            folder: Path,
            publicUrl: String,
            narrating: Boolean,
        ): VideoDemoResponse {
            // A video is reported only when both a recording and its video file exist.
            val video = recorded?.video
            // Running work overrides everything. Otherwise "checking" or "speaking" (when the snapshot
            // label starts with "Checking") applies only while narrating, and "ready" otherwise.
            // Progress takes the work problem before the snapshot's phase label.
            return VideoDemoResponse(
                id = file.id, title = file.title, source = file.source,
                createdAt = file.createdAt, updatedAt = file.updatedAt, origin = file.origin,
                recording = file.recording.takeIf { recorded != null },
                video = if (recorded != null && video != null) {
                    val chromeVideo = recorded.flow.video
                    // Bytes come from the file on disk. If that size can't be read, they fall back to the
                    // recorded value, then 0. Missing flow metadata zeroes the other fields.
                    ChromeVideoResponse(
                        url = "$publicUrl/${DemoPageExporter.videoFileName(video)}",
                        durationMs = chromeVideo?.durationMs ?: 0,
                        width = chromeVideo?.width ?: 0,
                        height = chromeVideo?.height ?: 0,
                        bytes = runCatching { Files.size(video) }.getOrDefault(chromeVideo?.bytes ?: 0L),
                    )
                } else null,
                scenes = shaped.scenes, changes = file.changes, note = file.note,
                timeline = shaped.timeline, lengthMs = shaped.lengthMs,
                voice = file.voice, effect = file.effect,
                active = demos.activeId.get() == file.id,
                state = state?.takeIf { it.running }?.state ?: snapshot.pendingTexts[file.id].let { label ->
                    (if (label?.startsWith("Checking") == true) "checking" else "speaking").takeIf { narrating } ?: "ready"
                },
                phase = state?.takeIf { it.running }?.phase ?: (snapshot.pendingTexts[file.id] ?: "Reading the lines aloud").takeIf { narrating },
                progress = state?.problem ?: snapshot.phaseLabels[file.id],
                downloads = demos.demoStore.listExports(folder, file.id, "/api/video-demos"),
                page = video?.let { "$publicUrl/index.html" },
                downloadUrl = video?.let { "/api/video-demos/${file.id}/download" },
                thumbnailUrl = video?.let { "/api/video-demos/${file.id}/thumbnail.jpg" },
                snapshotAt = snapshot.createdAt,
            )
        }

        private fun describeStep(step: StepCall): CharSequence =
            "${step.method} ${step.path} → ${step.status}"
    }
}
