/*
 * Records, edits, exports and lists demos for the open workspace, and checks whether the apps and
 * services a demo needs answer. recordDemo and submitRecording create a store directory per demo
 * id, then start a coroutine in the supervisor scope that runs a surface's script runner and the
 * exporters, updating a shared in-memory job list that the jobs flow publishes. The capture gate's
 * busy flag lets one capture or export run at a time: each starting path claims it with
 * compareAndSet and clears it on a setup failure only while no registered job runs. Wording, scene
 * and tag edits reload a demo from disk through loadDemo, rewrite script.json and the recording,
 * then re-export through exportKept. Demos not in memory are rebuilt from their directories by
 * jobFromDir.
 */
package com.altatix.demo

import app.demo.AddressValidator
import app.demo.CodedException
import app.demo.DemoClient
import app.demo.DemoNeedRunner
import app.demo.DemoRecorder
import app.demo.DemoScriptTemplates
import app.demo.DemoValidator
import app.demo.HtmlExporter
import app.demo.JobRegistry
import app.demo.Mp4Exporter
import app.demo.Notifier
import app.demo.ProbeException
import app.demo.Prober
import app.demo.Provider
import app.demo.RecordingOptions
import app.demo.RecordingStore
import app.demo.ScriptRunner
import app.demo.TerminalDemoRecorder
import app.demo.TimelineExporter
import app.demo.UrlSource
import app.demo.WorkHandle
import com.altatix.client.Json
import com.altatix.client.request.DemoNeed
import com.altatix.client.request.DemoRecordRequest
import com.altatix.client.request.DemoSceneEdit
import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoWording
import com.altatix.client.response.DemoAppStatus
import com.altatix.client.response.DemoCaptureStatus
import com.altatix.client.response.DemoCheckpoint
import com.altatix.client.response.DemoExportResponse
import com.altatix.client.response.DemoFrame
import com.altatix.client.response.DemoJobResponse
import com.altatix.client.response.DemoNeedStatus
import com.altatix.client.response.DemoRecording
import com.altatix.demo.chrome.ChromeDemo
import com.altatix.demo.chrome.ChromeFlows
import com.altatix.demo.present.DemoTimeline
import com.altatix.demo.surface.StepShape
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * homeDir maps a workspace to the folder that holds its demos directory; workspace returns null
 * when no folder is open, and most methods then throw a 409 or return an empty list.
 */
class DefaultDemoManager(
    private val homeDir: (Path) -> Path,
    private val workspace: () -> Path?,
    private val notifier: Notifier = Notifier.create(),
    surfaces: List<ScriptRunner> = listOf(DemoRecorder(), TerminalDemoRecorder()),
    exporters: List<TimelineExporter> = listOf(HtmlExporter(), Mp4Exporter()),
    private val limits: CaptureLimits = CaptureLimits(),
    private val starter: DemoNeedRunner = DemoNeedRunner.create(),
    private val launcher: Prober = Prober.create(),
    private val capturer: UrlSource = UrlSource.DEFAULTS.create(),
    private val accounts: Provider = Provider.FACTORY.create(),
) : DemoClient {

    /**
     * The runners wrapped here serve the script checks, the surface names and lookups, and the
     * checks on a script's needs.
     */
    private val surfaces = DemoValidator(surfaces)

    /**
     * Keyed by each exporter's format in the order given; two exporters with one format collapse
     * to one entry, e.g. two "html" exporters give a map of size 1 against a list of size 2, which
     * init rejects.
     */
    private val exportersByFormat: Map<String, TimelineExporter> =
        LinkedHashMap<String, TimelineExporter>().apply {
            for (exporter in exporters) put(exporter.format, exporter)
        }

    /**
     * SupervisorJob keeps one failing demo coroutine from cancelling the others; close cancels
     * this scope and every demo coroutine in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The only store of job state in memory; every read and write of jobs goes through it.
     */
    private val jobState = JobState()

    /**
     * On a cancel, only a job still recording or exporting becomes cancelled, so a job that
     * already succeeded or failed keeps its outcome.
     */
    private val captureGate = JobRegistry { id, cancel ->
        if (cancel) {
            updateJob(id) { job ->
                if (job.state == "recording" || job.state == "exporting") {
                    job.copy(state = "cancelled", statusText = "Cancelled", problem = "Cancelled.")
                } else job
            }
        }
    }

    init {
        require(exportersByFormat.size == exporters.size) { "Two exporters share a format." }
    }


    /**
     * Holds the jobs of every workspace, newest first; listAllJobs narrows it to the open
     * workspace.
     */
    val jobs: StateFlow<List<DemoJobResponse>> = jobState.jobsFlow.asStateFlow()


    /**
     * Returns the validator's problems with the script; an empty list means it can be recorded.
     */
    override fun expandScript(script: DemoScript): List<String> = surfaces.validate(script)

    /**
     * For each surface name, the step shapes of that surface's actions; requireNotNull relies on
     * every listed name resolving to a surface.
     */
    override fun getStepShapes(): Map<String, Map<String, StepShape>> =
        surfaces.surfaceNames().associateWith { requireNotNull(surfaces.findSurface(it)).actions }


    /**
     * The checks run before the gate is claimed, so a rejected request never holds it; only the
     * gate claim and later steps need the release in the catch below.
     */
    override suspend fun recordDemo(request: DemoRecordRequest): DemoJobResponse {
        val workspace = workspace() ?: throw CodedException(409, "Open a folder first.")
        val script = request.script
        val problems = expandScript(script)
        if (problems.isNotEmpty())
            throw CodedException(400, "This demo cannot be recorded yet:\n" + problems.joinToString("\n") { "- $it" })

        // Needs are checked together, and checkNeed may try to start a need that is down; only the
        // names of those not ready reach the message.
        val notReady = checkNeeds(script.needs).filter { it.state != "ready" }.map { it.name }
        if (notReady.isNotEmpty())
            throw CodedException(409, "Start what this demo needs first: ${notReady.joinToString()}.")

        // Unknown formats are caught before duplicates are dropped, e.g. ["html", "html", "mp4"]
        // passes here and becomes ["html", "mp4"].
        val unknown = request.exports.filter { it !in exportersByFormat }
        if (unknown.isNotEmpty())
            throw CodedException(400, "Unknown export ${unknown.joinToString()}; use ${exportersByFormat.keys.joinToString()}.")

        val exports = request.exports.distinct()
        // A second recording or export while the flag is set gets a 409 rather than waiting.
        if (!captureGate.busy.compareAndSet(false, true))
            throw CodedException(409, "A demo is already being recorded. Wait for it, or cancel it.")
        try {
            val id = UUID.randomUUID().toString()
            // The directory and the unfilled script are written on the IO dispatcher;
            // runInterruptible lets a cancel interrupt the blocking file work.
            val baseDir = runInterruptible(Dispatchers.IO) {
                val dir = RecordingStore.createAssetDirectory(RecordingStore.demosDir(homeDir(workspace)), workspace, id)
                Files.writeString(dir.resolve("script.json"), Json.write(script))
                dir
            }

            val job = DemoJobResponse(
                id = id,
                title = script.title,
                surface = script.surface,
                workspace = workspace.toString(),
                state = "recording",
                statusText = "Starting",
                startedAt = System.currentTimeMillis(),
                script = script,
            )
            // The job is listed before its coroutine exists, so a poll right after this call
            // already finds it.
            jobState.updateJobs { it + (id to job) }

            // Created lazily and handed to the gate with its id; the body runs only once the job
            // is started.
            captureGate.launch(id, scope.launch(start = CoroutineStart.LAZY) {
                // The notification links the HTML preview only when an HTML export was asked for.
                val previewUrl = if ("html" in exports) "/api/demo/jobs/$id/files/demo.html" else null
                val handle = notifier.begin(Work("demo", "Demo · " + script.title, workspace.toString(), Link.forJob(id, previewUrl), true))
                try {
                    // Templates are filled for the run only; script.json keeps the script as it
                    // was requested.
                    val filled = DemoScriptTemplates.fillScript(script)
                    val runner = requireNotNull(surfaces.findSurface(script.surface))
                    // The runner reports progress text, which becomes the job's status text.
                    val options = RecordingOptions(baseDir, workspace, limits) { showProgress(id, it) }
                    var recording = runner.runScript(filled, options)
                    // The conversation is attached after the capture, and the recording is saved
                    // again so the stored copy carries it.
                    if (request.conversation != null) {
                        recording = recording.copy(conversation = request.conversation)
                        RecordingStore.saveRecording(baseDir, recording)
                    }
                    // Stored on the job before its status is checked, so a failed capture still
                    // shows what was captured; the cancel handler below reads it back to mark the
                    // stored recording cancelled, and a stop before this line leaves nothing to
                    // mark.
                    updateJob(id) { it.copy(recording = recording) }

                    // Any status but SUCCEEDED fails the job and skips every export.
                    if (recording.status != DemoCaptureStatus.SUCCEEDED) {
                        val problem = recording.problem ?: "The recording did not finish."
                        updateJob(id) { it.copy(state = "failed", statusText = "Recording failed", problem = problem) }
                        handle.fail(problem)
                        return@launch
                    }
                    runExportsJob(id, baseDir, recording, filled, exports, handle)
                } catch (cancelled: CancellationException) {
                    updateJob(id) {
                        it.copy(
                            state = "cancelled",
                            statusText = "Cancelled",
                            problem = "Cancelled; nothing incomplete is kept as an export.",
                        )
                    }
                    // A stop during the exports is kept on the recording, as the recorder keeps a
                    // stop during the capture, so the demo reads back cancelled.
                    jobState.jobsById()[id]?.recording?.let { captured ->
                        withContext(NonCancellable) { RecordingStore.saveRecording(baseDir, captured.copy(status = DemoCaptureStatus.CANCELLED)) }
                    }
                    handle.cancel()
                    throw cancelled
                } catch (e: Exception) {
                    val problem = "The demo could not finish (${e::class.java.simpleName})."
                    updateJob(id) { it.copy(state = "failed", statusText = "Failed", problem = problem) }
                    handle.fail(problem)
                }
            })
            // The returned job is the snapshot in the recording state; later states are read
            // through getJob or the jobs flow.
            return job
        } catch (e: Throwable) {
            // A failure before the job is registered releases the flag so later demos are not
            // locked out; while a registered job still runs the flag stays set.
            if (captureGate.running.isEmpty()) captureGate.busy.set(false)
            throw e
        }
    }

    override fun getServerUrl(): String? = capturer.currentUrl()

    /**
     * A job in memory answers only for the open workspace; otherwise the demo is looked for among
     * the jobs listPendingJobs returns, which includes this workspace's directories on disk.
     */
    override suspend fun getJob(id: String): DemoJobResponse {
        val current = workspace() ?: throw CodedException(409, "Open a folder first.")
        // Ids outside the lowercase UUID pattern are refused before any lookup.
        if (!idPattern.matches(id)) throw CodedException(404, "There is no demo $id.")
        jobState.jobsById()[id]?.let { known ->
            if (known.workspace == current.toString()) return known
        }
        return listPendingJobs().firstOrNull { it.id == id }
            ?: throw CodedException(404, "There is no demo $id.")
    }

    /**
     * Rewords the title, summary and scenes of a stored demo, rewrites its files, then re-exports
     * it in its formats.
     */
    override suspend fun submitWording(id: String, wording: DemoWording): DemoJobResponse {
        val workspace = workspace() ?: throw CodedException(409, "Open a folder first.")
        val kept = loadDemo(id, workspace)
        val script = kept.script ?: throw CodedException(409, "This demo kept no scenes to reword.")

        // Every scene id in the wording must exist in the stored script; the message lists the
        // scenes the demo has.
        val unknown = wording.scenes.map { it.id }.filter { sceneId -> script.scenes.none { it.id == sceneId } }
        if (unknown.isNotEmpty()) throw CodedException(
            400,
            "Demo $id has no scene ${unknown.joinToString()}; its scenes are ${script.scenes.joinToString { it.id }}.",
        )

        // A blank title keeps the old one, while a blank caption or summary is stored trimmed,
        // e.g. title "  " keeps the scene title but caption "  " clears the caption to "".
        val byId = wording.scenes.associateBy { it.id }
        val edited = script.copy(
            title = wording.title?.trim()?.takeIf { it.isNotEmpty() } ?: script.title,
            summary = wording.summary?.trim() ?: script.summary,
            scenes = script.scenes.map { scene ->
                val words = byId[scene.id] ?: return@map scene
                scene.copy(
                    title = words.title?.trim()?.takeIf { it.isNotEmpty() } ?: scene.title,
                    caption = words.caption?.trim() ?: scene.caption,
                )
            },
        )
        // The edited script is validated again, so an edit can still be refused after the ids
        // pass.
        val problems = expandScript(edited)
        if (problems.isNotEmpty()) throw CodedException(400, problems.joinToString(" "))

        // Checkpoints take the new scene titles by id; a checkpoint with no matching scene keeps
        // its title, and a conversation already on the recording wins over the wording's.
        val titles = edited.scenes.associate { it.id to it.title }
        val recording = kept.recording.copy(
            title = edited.title,
            checkpoints = kept.recording.checkpoints.map { it.copy(title = titles[it.id] ?: it.title) },
            conversation = kept.recording.conversation ?: wording.conversation,
        )
        // Both files are written before the job in memory changes, so a failed write leaves the
        // listed job as it was.
        runInterruptible(Dispatchers.IO) { Files.writeString(kept.dir.resolve("script.json"), Json.write(edited)) }
        RecordingStore.saveRecording(kept.dir, recording)

        // The job is put back in memory because updateJob ignores ids it does not hold, and the
        // export below updates it by id.
        val job = kept.job.copy(title = edited.title, recording = recording, script = edited)
        jobState.updateJobs { it + (id to job) }

        // A demo with no checkpoints has nothing to export and is returned as edited.
        if (recording.checkpoints.isEmpty()) return job
        return exportKept(kept.copy(job = job, script = edited, recording = recording), availableFormats(job))
    }

    /**
     * Removes or rewords one scene of a stored demo, keeps its checkpoints in step with the
     * scenes, then re-exports it.
     */
    override suspend fun editScene(id: String, sceneId: String, edit: DemoSceneEdit): DemoJobResponse {
        val workspace = workspace() ?: throw CodedException(409, "Open a folder first.")
        val kept = loadDemo(id, workspace)
        val script = kept.script ?: throw CodedException(409, "This demo kept no scenes to edit.")
        if (script.scenes.none { it.id == sceneId }) throw CodedException(404, "Demo $id has no scene $sceneId.")

        // Title and caption follow the same trim rules as submitWording.
        val scenes = if (edit.remove) script.scenes.filterNot { it.id == sceneId }
        else script.scenes.map { scene ->
            if (scene.id != sceneId) scene
            else scene.copy(
                title = edit.title?.trim()?.takeIf { it.isNotEmpty() } ?: scene.title,
                caption = edit.caption?.trim() ?: scene.caption,
            )
        }
        // Removing the only scene of a one-scene demo ends here with a 409.
        if (scenes.isEmpty()) throw CodedException(409, "A demo keeps at least one scene; delete the demo instead.")
        val edited = script.copy(scenes = scenes)
        val problems = expandScript(edited)
        if (problems.isNotEmpty()) throw CodedException(400, problems.joinToString(" "))

        val titles = edited.scenes.associate { it.id to it.title }
        // Checkpoints of a removed scene are dropped; getValue cannot miss because the filter
        // keeps only ids that have a title.
        val recording = kept.recording.copy(
            checkpoints = kept.recording.checkpoints
                .filter { it.id in titles }.map { it.copy(title = titles.getValue(it.id)) },
        )
        runInterruptible(Dispatchers.IO) { Files.writeString(kept.dir.resolve("script.json"), Json.write(edited)) }
        RecordingStore.saveRecording(kept.dir, recording)

        val job = kept.job.copy(title = edited.title, recording = recording, script = edited)
        jobState.updateJobs { it + (id to job) }

        if (recording.checkpoints.isEmpty()) return job
        return exportKept(kept.copy(job = job, script = edited, recording = recording), availableFormats(job))
    }

    /**
     * Re-exports a stored demo in the given formats; unknown formats, or none, are refused before
     * the demo is read.
     */
    override suspend fun updateTags(id: String, formats: List<String>): DemoJobResponse {
        val workspace = workspace() ?: throw CodedException(409, "Open a folder first.")
        val unknown = formats.filter { it !in exportersByFormat }
        if (formats.isEmpty() || unknown.isNotEmpty()) throw CodedException(
            400,
            "Export as ${exportersByFormat.keys.joinToString()}, " + "not ${unknown.joinToString().ifEmpty { "nothing" }}.",
        )
        val kept = loadDemo(id, workspace)
        if (kept.recording.checkpoints.isEmpty()) throw CodedException(409, "This demo has no captured scene to export.")

        // Listing the kept job lets the export's updates by id find it.
        jobState.updateJobs { it + (id to kept.job) }
        return exportKept(kept, formats.distinct())
    }

    /**
     * Reads a stored demo back, refusing one whose capture or export is still registered with the
     * gate.
     */
    private suspend fun loadDemo(id: String, workspace: Path): Kept {
        // The id is checked against the UUID pattern before it is used as a directory name.
        if (!idPattern.matches(id)) throw CodedException(404, "There is no demo $id.")
        if (captureGate.hasJob(id)) throw CodedException(409, "This demo is being captured or exported. Wait for it, or cancel it.")
        return runInterruptible(Dispatchers.IO) {
            val base = RecordingStore.demosDir(homeDir(workspace).normalize())
            val dir = base.resolve(id)
            // A directory without recording.json is not a demo; the 404 thrown inside
            // runInterruptible reaches the caller unchanged.
            if (!Files.isRegularFile(dir.resolve("recording.json"))) throw CodedException(404, "There is no demo $id.")
            val recording = RecordingStore.loadRecording(dir)
            // A job in memory is used only when it belongs to this workspace; otherwise the job is
            // rebuilt from the directory's files.
            val job = jobState.jobsById()[id]?.takeIf { it.workspace == workspace.toString() }
                ?: jobFromDir(dir, workspace)
            Kept(id, dir, job, readScript(dir), recording)
        }
    }

    /**
     * Starts an export of an already stored demo; it claims the gate itself, so callers must not
     * hold the busy flag when they call it.
     */
    private fun exportKept(kept: Kept, formats: List<String>): DemoJobResponse {
        if (!captureGate.busy.compareAndSet(false, true))
            throw CodedException(409, "A demo is already being captured or exported. Wait for it, or cancel it.")
        try {
            // The exporting job clears any earlier problem, so a finished re-export does not carry
            // an old failure.
            val exporting = kept.job.copy(state = "exporting", statusText = "Exporting", problem = null)
            jobState.updateJobs { it + (kept.id to exporting) }
            val job = scope.launch(start = CoroutineStart.LAZY) {
                // The notification always links demo.html, whatever the formats.
                val handle = notifier.begin(Work(
                    "demo",
                    "Demo · ${exporting.title}",
                    exporting.workspace,
                    Link.forJob(kept.id, "/api/demo/jobs/${kept.id}/files/demo.html"),
                ))
                try {
                    // script.json keeps the script unfilled; the export gets the test values filled
                    // in, as the first export did.
                    runExportsJob(kept.id, kept.dir, kept.recording, kept.script?.let(DemoScriptTemplates::fillScript), formats, handle)
                } catch (cancelled: CancellationException) {
                    updateJob(kept.id) {
                        it.copy(state = "cancelled", statusText = "Cancelled", problem = "Cancelled; the scenes are kept.")
                    }
                    handle.cancel()
                    throw cancelled
                }
            }
            captureGate.launch(kept.id, job)
            return exporting
        } catch (e: Throwable) {
            if (captureGate.running.isEmpty()) captureGate.busy.set(false)
            throw e
        }
    }

    /**
     * Turns a flow recorded in Chrome into a stored demo from its screenshots, then exports it as
     * HTML.
     */
    override suspend fun submitRecording(recorded: ChromeFlows.Recorded): DemoJobResponse {
        val workspace = workspace() ?: throw CodedException(409, "Open a folder first.")
        val built = ChromeDemo.build(recorded.flow, recorded.shots)
        // Frames are checked before the gate is claimed, so a recording without pictures never
        // holds it.
        if (built.frames.isEmpty())
            throw CodedException(409, "This recording has no pictures to make a demo of. Record it again with the latest Acme recorder.")

        if (!captureGate.busy.compareAndSet(false, true))
            throw CodedException(409, "A demo is already being captured or exported. Wait for it, or cancel it.")
        try {
            val id = UUID.randomUUID().toString()
            val now = System.currentTimeMillis()
            val (dir, recording) = runInterruptible(Dispatchers.IO) {
                val baseDir = RecordingStore.createAssetDirectory(RecordingStore.demosDir(homeDir(workspace)), workspace, id)
                val checkpointsDir = Files.createDirectories(baseDir.resolve("checkpoints"))
                val checkpoints = built.frames.map { frame ->
                    val picture = Files.copy(frame.picture, checkpointsDir.resolve(frame.scene + ".jpg"))
                    val decoded = ImageIO.read(picture.toFile())
                                  ?: throw CodedException(422, "A picture of this recording cannot be read.")
                    // Without a viewport the size comes from the picture: a 1600×1000 picture
                    // gives width 1600 and height 1000*1600/1600 = 1000.
                    val width = frame.viewport?.width ?: decoded.width
                    // The product is taken before the division, so the height keeps the picture's
                    // aspect ratio in integer pixels.
                    val height = frame.viewport?.height ?: decoded.height * width / decoded.width.coerceAtLeast(1)
                    // first throws when a frame's scene has no scene in the built script.
                    val title = built.script.scenes.first { it.id == frame.scene }.title
                    val frameData = DemoFrame(
                        width,
                        height,
                        decoded.width.toDouble() / width.coerceAtLeast(1),
                        0.0,
                        0.0,
                        frame.focus?.let { mapOf("focus" to it) } ?: emptyMap(),
                    )
                    DemoCheckpoint(frame.scene, title, 0, 0, frameData, RecordingStore.buildAsset(baseDir, picture))
                }
                Files.writeString(baseDir.resolve("script.json"), Json.write(built.script))
                val recording = DemoRecording(
                    id = id,
                    title = built.script.title,
                    workspace = workspace.toString(),
                    origin = built.script.origin.orEmpty(),
                    startedAt = now,
                    finishedAt = now,
                    status = DemoCaptureStatus.SUCCEEDED,
                    checkpoints = checkpoints,
                    surface = "web",
                )
                baseDir to recording
            }
            RecordingStore.saveRecording(dir, recording)

            // The job starts in the exporting state, since the capture is already complete.
            val job = DemoJobResponse(
                id = id,
                title = built.script.title,
                surface = "web",
                workspace = workspace.toString(),
                state = "exporting",
                statusText = "Exporting",
                startedAt = now,
                recording = recording,
                script = built.script,
            )
            jobState.updateJobs { it + (id to job) }

            // exportKept claims the busy flag with its own compareAndSet, so it proceeds only if
            // the flag is free by then.
            captureGate.releaseHeld()
            // Only an HTML export is made for a Chrome recording.
            return exportKept(Kept(id, dir, job, built.script, recording), listOf("html"))
        } catch (e: Throwable) {
            if (captureGate.running.isEmpty()) captureGate.busy.set(false)
            throw e
        }
    }

    /**
     * Returns the picture file of one checkpoint of a stored demo.
     */
    override suspend fun exportBundle(id: String, checkpointId: String): Path {
        val workspace = workspace() ?: throw CodedException(409, "Open a folder first.")
        if (!idPattern.matches(id)) throw CodedException(404, "There is no demo $id.")
        return runInterruptible(Dispatchers.IO) {
            val base = RecordingStore.demosDir(homeDir(workspace).normalize())
            val dir = base.resolve(id)
            if (!Files.isRegularFile(dir.resolve("recording.json"))) throw CodedException(404, "There is no demo $id.")
            val checkpoint = RecordingStore.loadRecording(dir)
                .checkpoints.firstOrNull { it.id == checkpointId }
                ?: throw CodedException(404, "Demo $id has no picture of $checkpointId.")
            // Normalizing before the startsWith check refuses an image path that resolves outside
            // the demo directory, such as "../other/x.jpg".
            val image = dir.resolve(checkpoint.image.path).normalize()
            if (!image.startsWith(dir) || !Files.isRegularFile(image))
                throw CodedException(404, "Demo $id has no picture of $checkpointId.")
            image
        }
    }


    /**
     * Answers from memory alone; demos kept only on disk appear in listPendingJobs.
     */
    override suspend fun listAllJobs(): List<DemoJobResponse> {
        val current = workspace() ?: return emptyList()
        val currentPath = current.toString()
        return jobs.value.filter { it.workspace == currentPath }
    }

    /**
     * Looks the job up in memory for any workspace, waits for its coroutine to stop, then returns
     * the job as the cancel handlers left it, or the earlier snapshot if it has gone.
     */
    override suspend fun stopJob(id: String): DemoJobResponse {
        val memory = jobState.jobsById()[id] ?: throw CodedException(404, "There is no demo $id.")
        captureGate.cancelAndJoin(id)
        return jobState.jobsById()[id] ?: memory
    }

    /**
     * The file name must be one of the job's exports; the path is built from the job's own
     * workspace, and the file's existence is not checked here.
     */
    override suspend fun downloadArtifact(id: String, name: String): Path {
        val job = jobState.jobsById()[id] ?: listPendingJobs().firstOrNull { it.id == id }
        ?: throw CodedException(404, "There is no demo $id.")
        if (job.exports.none { it.name == name }) throw CodedException(404, "Demo $id has no file $name.")
        val workspace = Path.of(job.workspace)
        return runInterruptible(Dispatchers.IO) {
            val base = RecordingStore.demosDir(homeDir(workspace).normalize())
            base.resolve(id).resolve("export").resolve(name)
        }
    }

    /**
     * Joins this workspace's jobs in memory with demo directories on disk that are not in memory;
     * a directory that cannot be read is skipped, and the whole list is newest first.
     */
    override suspend fun listPendingJobs(): List<DemoJobResponse> {
        val workspace = workspace() ?: return emptyList()
        val known = jobState.jobsById().filterValues { it.workspace == workspace.toString() }
        val pending = runInterruptible(Dispatchers.IO) {
            val base = RecordingStore.demosDir(homeDir(workspace).normalize())
            if (!Files.isDirectory(base)) return@runInterruptible emptyList<DemoJobResponse>()
            // A directory counts only when it holds recording.json; its name is the demo id
            // compared with the ids in memory.
            Files.list(base).use { stream -> stream.filter { Files.isRegularFile(it.resolve("recording.json")) }.toList() }
                .filter { it.fileName.toString() !in known }
                .mapNotNull { dir -> runCatching { jobFromDir(dir, workspace) }.getOrNull() }
        }
        return (known.values + pending).sortedByDescending { it.startedAt }
    }

    /**
     * All needs are checked at once; inside coroutineScope one failing check cancels the others
     * and its exception reaches the caller.
     */
    override suspend fun checkNeeds(needs: List<DemoNeed>): List<DemoNeedStatus> = coroutineScope {
        needs.map { need -> async { checkNeed(need) } }.awaitAll()
    }

    /**
     * A need the surfaces refuse is a 400; one that already answers is ready without starting
     * anything; otherwise the starter runs it with a reachability check it can call.
     */
    override suspend fun checkNeed(need: DemoNeed): DemoNeedStatus {
        surfaces.checkNeed(need)?.let { throw CodedException(400, it) }
        val workspace = workspace() ?: throw CodedException(409, "Open a folder first.")
        if (AddressValidator.checkReachable(need.ready)) return DemoNeedStatus(need.name, "ready")

        val run = starter.runNeed(need, workspace) { AddressValidator.checkReachable(need.ready) }
        return DemoNeedStatus(
            need.name,
            if (run.ready) "ready" else "failed",
            run.runId,
            run.problem,
        )
    }

    /**
     * Only checks the address, never starts anything, and reports "down" when nothing answers.
     */
    override suspend fun getAppStatus(url: String): DemoAppStatus {
        validateUrl(url)
        return if (AddressValidator.checkReachable(url)) DemoAppStatus(url, "ready", url)
        else DemoAppStatus(url, "down")
    }

    /**
     * When nothing answers, asks the launcher to start something for the address, by name when one
     * is given; no result is a failed status with a hint, and a ProbeException's message becomes
     * the problem.
     */
    override suspend fun getAppStatus(url: String, name: String?): DemoAppStatus {
        validateUrl(url)
        val workspace = workspace() ?: throw CodedException(409, "Open a folder first.")
        if (AddressValidator.checkReachable(url)) return DemoAppStatus(url, "ready", url)

        return try {
            val run = if (name.isNullOrBlank()) launcher.probe(url, workspace) { } else launcher.probe(name, url, workspace) { }
            if (run == null) DemoAppStatus(
                url,
                "failed",
                problem = "Nothing answers at $url, and nothing here could be started for it. Start the app from the Run panel, or change the address.",
            )
            else DemoAppStatus(url, "ready", run.name)
        } catch (failed: ProbeException) {
            DemoAppStatus(url, "failed", problem = failed.message)
        }
    }

    /** Rejects an address the validator refuses, or one that does not start with http. */
    private fun validateUrl(url: String) {
        val problem = AddressValidator.validateUrl(url) ?: if (url.startsWith("http")) null
        else "\"$url\" must start with http:// or https://."
        if (problem != null) throw CodedException(400, problem)
    }


    /**
     * Deletes a stored demo's directory and drops its job from memory; a demo still registered
     * with the gate is refused.
     */
    override suspend fun cancelJob(id: String) {
        if (!idPattern.matches(id)) throw CodedException(404, "There is no demo $id.")
        if (captureGate.hasJob(id)) throw CodedException(409, "This demo is still being recorded. Cancel it first.")
        val workspace = workspace() ?: throw CodedException(409, "Open a folder first.")
        runInterruptible(Dispatchers.IO) {
            val base = RecordingStore.demosDir(homeDir(workspace).normalize())
            val dir = base.resolve(id)
            if (!Files.isDirectory(dir)) throw CodedException(404, "There is no demo $id.")
            // Paths are sorted in reverse so every file is deleted before the directory that holds
            // it.
            Files.walk(dir).use { stream ->
                stream.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
            }
        }
        jobState.updateJobs { it - id }
    }

    /**
     * Cancelling the scope stops every running demo coroutine, whose cancel handlers then update
     * their jobs.
     */
    override fun close() {
        scope.cancel()
    }



    /**
     * Runs each requested exporter in order over one timeline built from the recording, and ends
     * the job as succeeded when at least one format exported and as failed when none did.
     */
    private suspend fun runExportsJob(
        id: String,
        dir: Path,
        recording: DemoRecording,
        script: DemoScript?,
        exports: List<String>,
        handle: WorkHandle,
    ) {
        val timeline = DemoTimeline.fromRecording(recording, script)
        val outDir = runInterruptible(Dispatchers.IO) { Files.createDirectories(dir.resolve("export")) }

        val formats = mutableListOf<String>()
        val problems = mutableListOf<String>()
        for (format in exports) {
            updateJob(id) { it.copy(state = "exporting", statusText = "Exporting " + format.uppercase()) }
            try {
                val exporter = requireNotNull(exportersByFormat[format])
                val exported = exporter.exportTimeline(timeline, dir, outDir)
                val artifacts = exported.map {
                    DemoExportResponse(
                        format = it.format,
                        name = it.path.fileName.toString(),
                        bytes = Files.size(it.path),
                        url = "/api/demo/jobs/$id/files/${it.path.fileName}",
                    )
                }
                // An exporter may return several files; the job's earlier exports of those formats
                // are replaced and the other formats kept, e.g. re-exporting html over html and
                // mp4 leaves mp4 and the new html.
                val clear = artifacts.map { it.format }.toSet()
                formats.add(format)
                updateJob(id) { job -> job.copy(exports = job.exports.filterNot { it.format in clear } + artifacts) }
            } catch (e: CodedException) {
                // A CodedException's message is kept as written; the loop goes on with the next
                // format.
                problems.add(e.message)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                // A stop can surface as the exception of the killed encoder (a broken pipe), so a
                // cancelled job rethrows here as well.
                currentCoroutineContext().ensureActive()
                problems.add(format.uppercase() + " export failed: " + (e.message ?: e::class.java.simpleName))
            }
        }

        // With ["html", "mp4"] and a failing MP4, the job succeeds with the MP4 failure as its
        // problem; if both fail it fails with both messages.
        if (formats.isEmpty()) {
            val problem = problems.joinToString(" ").ifBlank { "Nothing was exported." }
            updateJob(id) { it.copy(state = "failed", statusText = "Export failed", problem = problem) }
            handle.fail(problem)
        } else {
            updateJob(id) {
                it.copy(state = "succeeded", statusText = "Ready", problem = problems.joinToString(" ").ifBlank { null })
            }
            // The done text reads, for example, "3 scenes, exported as html, mp4.".
            handle.done(recording.checkpoints.size.toString() + " scenes, exported as " + formats.joinToString() + ".")
        }
    }

    /**
     * HTML always comes first, followed by the job's existing formats that have an exporter, e.g.
     * exports in mp4 and srt with no srt exporter give ["html", "mp4"].
     */
    private fun availableFormats(job: DemoJobResponse): List<String> {
        val known = job.exports.map { it.format }.filter { it in exportersByFormat }
        return (listOf("html") + known).distinct()
    }

    private fun showProgress(id: String, text: String) = updateJob(id) { it.copy(statusText = text) }


    /**
     * Rebuilds a job from a demo directory, taking the id from the directory name and the exports
     * from the files in export/.
     */
    private fun jobFromDir(dir: Path, workspace: Path): DemoJobResponse {
        val id = dir.fileName.toString()
        val recording = RecordingStore.loadRecording(dir)

        val exportDirectory = dir.resolve("export")
        val exports = when {
            !Files.isDirectory(exportDirectory) -> emptyList()
            else -> Files.list(exportDirectory).use { stream ->
                stream.filter { Files.isRegularFile(it) }.toList()
                    .mapNotNull { file ->
                        val name = file.fileName.toString()
                        // Files not named in getFormatByFile() are left out of the exports.
                        val format = getFormatByFile()[name] ?: return@mapNotNull null
                        DemoExportResponse(format, name, Files.size(file), "/api/demo/jobs/$id/files/${file.fileName}")
                    }
                    .sortedBy { it.format }
            }
        }
        // A demo succeeds only with a finished capture and at least one export file; a finished
        // capture without exports reads as failed, and a cancelled capture as cancelled.
        val done = recording.status == DemoCaptureStatus.SUCCEEDED && exports.isNotEmpty()
        val state = if (done) "succeeded" else if (recording.status == DemoCaptureStatus.CANCELLED) "cancelled" else "failed"
        return DemoJobResponse(
            id = id,
            title = recording.title,
            surface = recording.surface,
            workspace = workspace.toString(),
            state = state,
            statusText = if (done) "Ready" else "Not finished",
            startedAt = recording.startedAt,
            problem = recording.problem,
            recording = recording,
            exports = exports,
            script = readScript(dir),
        )
    }

    /** The kept script, or null when it is missing or unreadable. */
    private fun readScript(dir: Path): DemoScript? {
        val file = dir.resolve("script.json")
        if (!Files.isRegularFile(file)) return null
        return try {
            Json.mapper.readValue(Files.readString(file), DemoScript::class.java)
        } catch (read: Throwable) {
            null
        }
    }

    /**
     * An update for an id not in the list is dropped, so a job removed from memory is not brought
     * back by a late update.
     */
    private fun updateJob(id: String, update: (DemoJobResponse) -> DemoJobResponse) {
        jobState.updateJobs { jobs ->
            val job = jobs[id] ?: return@updateJobs jobs
            jobs + (id to update(job))
        }
    }

    /** A demo read back from its store directory. */
    private data class Kept(
        val id: String,
        val dir: Path,
        val job: DemoJobResponse,
        val script: DemoScript?,
        val recording: DemoRecording,
    )

    /**
     * Keeps the job list sorted newest first; the map view is rebuilt from the list on each read,
     * and an id repeated in the list keeps only its last entry.
     */
    private class JobState {
        val jobsFlow: MutableStateFlow<List<DemoJobResponse>> = MutableStateFlow(emptyList())

        fun jobsById(): Map<String, DemoJobResponse> = jobsFlow.value.associateBy { it.id }

        fun updateJobs(update: (Map<String, DemoJobResponse>) -> Map<String, DemoJobResponse>) {
            // MutableStateFlow.update retries its lambda when another update wins the race, so
            // update may run more than once and must not have side effects.
            jobsFlow.update { current -> update(current.associateBy { it.id }).values.sortedByDescending { it.startedAt } }
        }
    }

    object ExportFormatComparator : Comparator<DemoExportResponse> {
        override fun compare(a: DemoExportResponse, b: DemoExportResponse): Int {
            // Orders by each format's place in getFormatByFile: html, mp4, srt, poster; a format
            // not listed gets -1 and sorts first.
            return getFormatByFile().values.indexOf(a.format).compareTo(getFormatByFile().values.indexOf(b.format))
        }
    }

    private class FileDeleter private constructor() {
        companion object {
            private val DELETE_FUNCTION: (Path) -> Unit = Files::delete

            /**
             * Files.delete throws when the path is missing, unlike the deleteIfExists calls used
             * elsewhere here.
             */
            internal fun deleteFile(path: Path) = DELETE_FUNCTION(path)
        }
    }

    class JobCreatedAtComparator : Comparator<DemoJobResponse> {
        override fun compare(a: DemoJobResponse, b: DemoJobResponse): Int {
            // Passing b before a gives descending startedAt, so the newest job sorts first.
            return compareValuesBy(b, a) { it.startedAt }
        }
    }

    /**
     * Newest startedAt first, the same order JobState keeps.
     */
    class JobsNewestFirstComparator : Comparator<DemoJobResponse> {
        override fun compare(a: DemoJobResponse, b: DemoJobResponse): Int {
            return compareValuesBy(b, a) { it.startedAt }
        }
    }

    /**
     * Reports each need as ready or down by reachability alone, with no attempt to start it,
     * unlike checkNeed.
     */
    private suspend fun fetchStatuses(needs: List<DemoNeed>): List<DemoNeedStatus> {
        return coroutineScope {
            needs.map { need ->
                async {
                    DemoNeedStatus(
                        name = need.name,
                        state = if (AddressValidator.checkReachable(need.ready)) "ready" else "down"
                    )
                }
            }.awaitAll()
        }
    }

    companion object {
        /** A demo's id names its store directory; only lowercase UUIDs are accepted. */
        private val idPattern = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

        /** Artifact file names a demo directory can hold, mapped to their download formats. */
        fun getFormatByFile(): Map<String, String> = linkedMapOf("demo.html" to "html", "demo.mp4" to "mp4", "demo.srt" to "srt", "poster.png" to "poster")
    }
}
