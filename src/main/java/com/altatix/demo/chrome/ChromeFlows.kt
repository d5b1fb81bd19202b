package com.altatix.demo.chrome

import app.demo.CodedException
import app.demo.FfmpegExporter
import app.demo.FreezeStillDetector
import app.demo.Notifier
import com.altatix.client.Json
import com.altatix.client.request.ChromeFlowRequest
import com.altatix.client.request.DemoScript
import com.altatix.client.response.ChromeFlowResponse
import com.altatix.client.response.ChromeRecordedStep
import com.altatix.client.response.ChromeVideoResponse
import com.altatix.demo.video.timeline.Still
import com.altatix.notification.Link
import com.altatix.notification.Work
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Base64
import java.util.Comparator
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the flows recorded in Chrome in the workspace: their steps, screenshots and video.
 */
class ChromeFlows(
    /** The workspace's private folder. */
    private val home: (Path) -> Path,
    /** The open workspace, when there is one. */
    private val workspace: () -> Path?,
    /** The warnings for a script. */
    private val check: (DemoScript) -> List<String>,
    private val notifier: Notifier,
    /** The decoder, when one is installed. */
    private val ffmpeg: suspend () -> Path?,
) {
    private val mutableFlows = MutableStateFlow<List<ChromeFlowResponse>>(emptyList())
    /**
     * One lock per recording id, shared by stills detection and frame extraction.
     */
    private val locks = ConcurrentHashMap<String, Mutex>()
    val flows: StateFlow<List<ChromeFlowResponse>> = mutableFlows.asStateFlow()

    /** Saves an upload into a fresh slot and returns the slot's id. */
    suspend fun startUpload(saveUpload: suspend (Path) -> Long): Map<String, String> {
        val root = workspaceFolder()
        val id = UUID.randomUUID().toString()
        val slot = runInterruptible(Dispatchers.IO) {
            val uploads = Files.createDirectories(chromeDir(root).resolve("uploads"))
            // 24 * 3600 * 1000 = 86,400,000 ms, which fits in an Int.
            val cutoff = System.currentTimeMillis() - 24 * 3600 * 1000
            // Sweeps uploads older than a day.
            Files.list(uploads).use { stream -> stream.toList() }
                .filter { Files.getLastModifiedTime(it).toMillis() < cutoff }
                .forEach { orphan -> runCatching { Files.deleteIfExists(orphan) } }
            uploads
        }
        // The "$id.video" name is what record looks up from the request's video id.
        saveUpload(slot.resolve("$id.video"))
        return mapOf("id" to id)
    }

    suspend fun record(request: ChromeFlowRequest): ChromeFlowResponse {
        // An empty or over-long recording is refused before anything is written.
        if (request.steps.isEmpty()) {
            throw CodedException(400, "Nothing was recorded: click through the app, then stop.")
        }
        if (request.steps.size > 200) {
            throw CodedException(
                400,
                "A recording keeps at most 200 steps; stop sooner and record the rest as another.",
            )
        }
        // The video id becomes part of a path, so only a UUID-shaped id may reach it.
        request.video?.id?.let { videoId ->
            if (!UUID_PATTERN.matches(videoId)) throw CodedException(400, "There is no such video.")
        }
        val root = workspaceFolder()
        val converted = ChromeScript.convert(request)
        val id = UUID.randomUUID().toString()
        // The folder must exist before storeVideo moves the upload into it.
        val dir = runInterruptible(Dispatchers.IO) { Files.createDirectories(chromeDir(root).resolve(id)) }
        val video = request.video?.let {
            storeVideo(chromeDir(root).resolve("uploads").resolve("${it.id}.video"), dir, it.container)
        }
        val flow = runInterruptible(Dispatchers.IO) {
            val storedShots = request.steps.mapIndexed { index, step ->
                step.shot?.let { saveShot(dir, index, it) }
            }
            val notes = converted.notes + listOfNotNull(
                "The tab's video did not arrive: record it again."
                    .takeIf { request.video != null && video == null },
                "Chrome could only record this tab at low quality; the video may be soft."
                    .takeIf { request.video?.encoder == "mediarecorder" && video != null },
            )
            val kept = Kept(
                id = id,
                createdAt = System.currentTimeMillis(),
                flow = request.copy(
                    // The shots live on disk; the parked flow keeps no images.
                    steps = request.steps.map { it.copy(shot = null) },
                    video = if (video != null) request.video else null,
                ),
                shots = storedShots.map { it != null },
                notes = notes,
            )
            writeKept(dir.resolve("flow.json"), kept)
            toResponse(kept, dir)
        }
        mutableFlows.value = refreshRecordings()
        // The message says "1 step" but "2 steps".
        notifier.begin(
            Work("demo", "Recording “${flow.title}”", root.toString(), Link.chromeFlow(flow.id), true),
        ).done(
            "${flow.steps} step${if (flow.steps == 1) "" else "s"} from Chrome, " +
                "ready to make into a demo.",
        )
        return flow
    }

    /** Reloads what is parked in the workspace and pushes the list to the pane. */
    suspend fun refreshRecordings(): List<ChromeFlowResponse> {
        val root = workspace() ?: return emptyList()
        val parked = runInterruptible(Dispatchers.IO) {
            val flows = chromeDir(root)
            // A workspace that never recorded has no chrome folder and yields an empty list.
            if (!Files.isDirectory(flows)) return@runInterruptible emptyList()
            Files.list(flows).use { stream -> stream.toList() }
                .mapNotNull { dir ->
                    runCatching {
                        // The uploads folder has no flow.json, and an unreadable recording fails
                        // to parse; both are skipped.
                        toResponse(Json.mapper.readValue(dir.resolve("flow.json").toFile(), Kept::class.java), dir)
                    }.getOrNull()
                }
                .sortedByDescending { it.createdAt }
        }
        mutableFlows.value = parked
        return parked
    }

    suspend fun getRecording(id: String): ChromeFlowResponse {
        // The id is checked before it is used as a folder name.
        if (!UUID_PATTERN.matches(id)) throw CodedException(404, "There is no Chrome recording $id.")
        val root = workspaceFolder()
        return runInterruptible(Dispatchers.IO) {
            val file = chromeDir(root).resolve(id).resolve("flow.json")
            if (!Files.isRegularFile(file)) throw CodedException(404, "There is no Chrome recording $id.")
            toResponse(Json.mapper.readValue(file.toFile(), Kept::class.java), file.parent)
        }
    }

    /**
     * Everything the renderers need from a parked flow, with its images still as files on disk.
     *
     * @param id A recording's id.
     */
    suspend fun loadRecorded(id: String): Recorded {
        if (!UUID_PATTERN.matches(id)) throw CodedException(404, "There is no recording $id.")
        val root = workspaceFolder()
        return runInterruptible(Dispatchers.IO) {
            val dir = chromeDir(root).resolve(id)
            val file = dir.resolve("flow.json")
            if (!Files.isRegularFile(file)) throw CodedException(404, "There is no recording $id.")
            val kept = Json.mapper.readValue(file.toFile(), Kept::class.java)
            Recorded(
                id = id,
                flow = kept.flow,
                shots = kept.shots.mapIndexed { index, saved ->
                    dir.resolve("shots").resolve("$index.jpg").takeIf { saved && Files.isRegularFile(it) }
                },
                video = kept.flow.video?.let { findVideo(dir) },
                createdAt = kept.createdAt,
            )
        }
    }

    /** Where one step's screenshot lives, for the step list to preview. */
    suspend fun getShot(id: String, index: Int): Path {
        // 0 until 200 matches the 200-step cap in record.
        if (!UUID_PATTERN.matches(id) || index !in 0 until 200) {
            throw CodedException(404, "There is no such screenshot.")
        }
        val root = workspaceFolder()
        return runInterruptible(Dispatchers.IO) {
            chromeDir(root).resolve(id).resolve("shots").resolve("$index.jpg")
                .takeIf(Files::isRegularFile)
                ?: throw CodedException(404, "There is no such screenshot.")
        }
    }

    /**
     * The recording's stills, as detected in its video.
     *
     * Detected once and cached next to the video.
     *
     * @param cachedOnly Whether to answer from the cache alone, never running the detection.
     */
    suspend fun loadStills(id: String, cachedOnly: Boolean = false): List<Still> {
        val recorded = loadRecorded(id)
        val video = recorded.video ?: return emptyList()
        val cache = video.resolveSibling("stills.json")
        // A cache that fails to parse reads as absent, so detection runs again.
        fun cached() = if (Files.isRegularFile(cache)) {
            runCatching { Json.mapper.readValue(cache.toFile(), Array<Still>::class.java).toList() }.getOrNull()
        } else {
            null
        }
        if (cachedOnly) return runInterruptible(Dispatchers.IO) { cached() } ?: emptyList()
        // One analysis per recording at a time; a second caller finds the first's result.
        return locks.computeIfAbsent(id) { Mutex() }.withLock {
            // Checked again under the lock: a caller that waited gets the first caller's result.
            runInterruptible(Dispatchers.IO) { cached() }?.let { return it }
            // Without a decoder nothing is cached, so detection can run once one is installed.
            val decoder = ffmpeg() ?: return emptyList()
            // 0 when the video's duration is unknown.
            val duration = recorded.flow.video?.durationMs ?: 0L
            val stills = FreezeStillDetector.detectStills(decoder, video, duration)
            runInterruptible(Dispatchers.IO) { Json.mapper.writeValue(cache.toFile(), stills) }
            stills
        }
    }

    /**
     * The picture of the page at an instant of the recording, cached next to the video.
     *
     * @param timeMs Where in the recording the picture should come from.
     */
    suspend fun getFrame(id: String, timeMs: Long): Path {
        val recorded = loadRecorded(id)
        val video = recorded.video ?: throw CodedException(404, "This recording has no video.")
        val decoder = ffmpeg() ?: throw CodedException(
            503,
            "Demos need FFmpeg for their video, pictures and MP4, " +
                "and it is not installed. Install it from Demo Studio (Install FFmpeg), " +
                "or on macOS with brew install ffmpeg, " +
                "or set WTFCODE_FFMPEG to its path, then try again.",
        )
        val duration = recorded.flow.video?.durationMs ?: 0L
        // Clamped to 50 ms before the end. With 10,000 ms the range is 0..9,950; with unknown or
        // very short durations every request maps to 0. The cache key is the clamped value.
        val at = timeMs.coerceIn(0, (duration - 50).coerceAtLeast(0))
        val frames = runInterruptible(Dispatchers.IO) { Files.createDirectories(video.resolveSibling("frames")) }
        val cached = frames.resolve("$at.jpg")
        // This is the same per-recording lock as loadStills, so a frame waits for a running
        // detection.
        return locks.computeIfAbsent(id) { Mutex() }.withLock {
            if (runInterruptible(Dispatchers.IO) { Files.isRegularFile(cached) }) return@withLock cached
            // Seeks one and a half seconds early, then trims to the target instant.
            val seek = (at - 1500).coerceAtLeast(0)
            val out = listOf(
                "-ss", String.format(Locale.ROOT, "%.3f", seek / 1000.0),
                "-i", video.toString(),
                "-vf", "fps=30:start_time=0," +
                    "trim=start=${String.format(Locale.ROOT, "%.3f", (at - seek) / 1000.0)}," +
                    "scale='min(1600,iw)':-2",
                "-frames:v", "1",
                "-q:v", "2",
                "-f", "image2",
            )
            // The frame is written under a temporary name and then moved, so a half-written file
            // is never served as cached.
            val fresh = frames.resolve("$at.part.jpg")
            FfmpegExporter.export(decoder, out, fresh)
            runInterruptible(Dispatchers.IO) { Files.move(fresh, cached, StandardCopyOption.REPLACE_EXISTING) }
        }
    }

    /** The recorded video file, for the preview and the renderers. */
    suspend fun getVideo(id: String): Path {
        if (!UUID_PATTERN.matches(id)) throw CodedException(404, "There is no such video.")
        val root = workspaceFolder()
        return runInterruptible(Dispatchers.IO) {
            findVideo(chromeDir(root).resolve(id))
                ?: throw CodedException(404, "This recording has no video.")
        }
    }

    suspend fun deleteRecording(id: String) {
        if (!UUID_PATTERN.matches(id)) throw CodedException(404, "There is no Chrome recording $id.")
        val root = workspaceFolder()
        runInterruptible(Dispatchers.IO) {
            val dir = chromeDir(root).resolve(id)
            if (Files.isDirectory(dir)) {
                // Reverse order deletes children before their folders.
                Files.walk(dir).use { stream ->
                    stream.sorted(Comparator.reverseOrder())
                        .forEach(Files::deleteIfExists)
                }
            }
        }
        // The lock goes with the recording's folder.
        locks.remove(id)
        mutableFlows.value = refreshRecordings()
    }

    /** The open workspace, or a 409 when none is open. */
    private fun workspaceFolder(): Path =
        workspace() ?: throw CodedException(409, "Open a folder in wtfcode first, then record again.")

    /**
     * Holds one folder per recording id, plus "uploads".
     */
    private fun chromeDir(root: Path): Path = home(root).resolve("chrome")

    /** What a recording keeps about itself; the shots are files beside it. */
    data class Kept(
        val id: String,
        val createdAt: Long,
        val flow: ChromeFlowRequest,
        /** Which steps have a screenshot on disk. */
        val shots: List<Boolean>,
        val notes: List<String>,
    )

    /**
     * Everything the renderers need from a parked flow, with its images still as files on
     * disk.
     *
     * @property id The recording's id.
     * @property flow The recording, without its screenshots inline.
     * @property shots Where each step's screenshot lives, when there is one.
     * @property video The recorded video's path, when there is one.
     * @property createdAt When the recording was parked, in epoch millis.
     */
    data class Recorded(
        val id: String,
        val flow: ChromeFlowRequest,
        val shots: List<Path?>,
        val video: Path? = null,
        val createdAt: Long = 0,
    )

    /** Writes where the JPEG belongs, so a parked flow carries no image. */
    private fun saveShot(dir: Path, index: Int, dataUrl: String): Path? {
        // A data URL longer than three million characters is not kept.
        val match = JPEG_DATA_URL.matchEntire(dataUrl.take(3_000_064)) ?: return null
        if (dataUrl.length > 3_000_000) return null
        // Base64 that won't decode leaves the step without a screenshot instead of failing the
        // recording.
        val bytes = runCatching { Base64.getDecoder().decode(match.groupValues[2]) }.getOrNull() ?: return null
        val shots = Files.createDirectories(dir.resolve("shots"))
        // Named by step index, the same "$index.jpg" that getShot and loadRecorded look up.
        val file = shots.resolve("$index.jpg")
        Files.write(file, bytes)
        return file
    }

    private fun writeKept(file: Path, kept: Kept) {
        // The temp file sits in the same folder, so the move swaps flow.json in whole and readers
        // never see a half-written file.
        val temp = Files.createTempFile(file.parent, "flow-", ".json")
        try {
            Json.mapper.writeValue(temp.toFile(), kept)
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move this finds nothing; after a failure it removes the leftover
            // temp file.
            Files.deleteIfExists(temp)
        }
    }

    /**
     * Keeps the uploaded video, remuxed to MP4 when a decoder is installed and the remux
     * works; otherwise the upload is kept as it came.
     *
     * @param upload Where the browser deposited the recording.
     * @param container What the browser said this is, trusted only for the fallback.
     */
    private suspend fun storeVideo(upload: Path, dir: Path, container: String?): Path? {
        // Moving the upload into the recording's folder takes it out of the uploads sweep.
        val raw = dir.resolve("video.raw")
        val moved = runInterruptible(Dispatchers.IO) {
            Files.isRegularFile(upload) &&
                runCatching { Files.move(upload, raw, StandardCopyOption.REPLACE_EXISTING) }.isSuccess
        }
        // A missing upload gives null, which record turns into the "video did not arrive" note.
        if (!moved) return null
        val decoder = ffmpeg()
        val mp4 = dir.resolve("video.part.mp4")
        // Copies the first video stream without re-encoding. +faststart puts the index at the
        // front of the file.
        val remuxed = decoder != null && runCatching {
            FfmpegExporter.export(
                decoder,
                listOf(
                    "-i", raw.toString(),
                    "-map", "0:v:0",
                    "-c", "copy",
                    "-movflags", "+faststart",
                    "-f", "mp4",
                ),
                mp4,
            )
        }.isSuccess
        return runInterruptible(Dispatchers.IO) {
            if (remuxed) {
                Files.deleteIfExists(raw)
                Files.move(mp4, dir.resolve("video.mp4"), StandardCopyOption.REPLACE_EXISTING)
            } else {
                Files.deleteIfExists(mp4)
                // The declared container only picks the extension here; anything but "webm" is
                // kept as .mp4.
                val keep = if (container == "webm") "video.webm" else "video.mp4"
                Files.move(raw, dir.resolve(keep), StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }

    /**
     * The MP4 wins when both exist.
     */
    private fun findVideo(dir: Path): Path? =
        listOf("video.mp4", "video.webm").map(dir::resolve).firstOrNull(Files::isRegularFile)

    private fun toResponse(kept: Kept, dir: Path): ChromeFlowResponse {
        // Conversion and warnings are recomputed from the stored flow on every read.
        val converted = ChromeScript.convert(kept.flow)
        return ChromeFlowResponse(
            id = kept.id,
            title = converted.script.title,
            origin = converted.script.origin.orEmpty(),
            createdAt = kept.createdAt,
            steps = kept.flow.steps.size,
            script = converted.script,
            warnings = check(converted.script),
            notes = kept.notes,
            shots = kept.shots.mapIndexed { index, saved ->
                if (saved) "/api/chrome/flows/${kept.id}/shots/$index" else null
            },
            recorded = kept.flow.steps.map { step ->
                ChromeRecordedStep(
                    action = step.action,
                    target = step.target,
                    // A secret step's value is left out of the response.
                    value = step.value.takeIf { !step.secret },
                    url = step.url,
                    pageTitle = step.pageTitle,
                    at = step.at,
                    secret = step.secret,
                )
            },
            video = kept.flow.video?.let { video ->
                findVideo(dir)?.let { file ->
                    ChromeVideoResponse(
                        url = "/api/chrome/flows/${kept.id}/video",
                        durationMs = video.durationMs,
                        width = video.width,
                        height = video.height,
                        bytes = Files.size(file),
                        startedAt = video.startedAt,
                    )
                }
            },
        )
    }

    private class ChromeFileDeleter private constructor() {
        companion object {
            private val DELETE_FUNCTION: (Path) -> Unit = Files::delete

            fun deleteFile(path: Path) = DELETE_FUNCTION(path)
        }
    }

    class ChromeFlowsNewestFirstComparator : Comparator<ChromeFlowResponse> {
        override fun compare(a: ChromeFlowResponse, b: ChromeFlowResponse): Int {
            // Passing b before a gives descending createdAt, so the newest flow sorts first.
            return compareValuesBy(b, a) { it.createdAt }
        }
    }

    companion object {
        /** Matches the data URL of one JPEG screenshot. */
        private val JPEG_DATA_URL = Regex("data:image/(jpeg);base64,(.+)", RegexOption.DOT_MATCHES_ALL)

        /** Recording ids; only these are used as folder names. */
        private val UUID_PATTERN = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    }
}
