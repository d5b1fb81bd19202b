package com.altatix.demo.video

import app.demo.DemoPageExporter
import app.demo.DemoRepository
import app.demo.Notifier
import app.demo.OptionalTool
import app.demo.ScriptWriter
import com.altatix.client.response.ChromeVideoResponse
import com.altatix.client.response.StepCall
import com.altatix.client.response.VideoDemoChange
import com.altatix.client.response.VideoDemoResponse
import com.altatix.demo.chrome.ChromeFlows
import kotlinx.coroutines.flow.MutableStateFlow
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class VideoDemos(
  private val folderProvider: () -> Path,
  private val chromeFlows: ChromeFlows,
  private val client: Notifier,
  private val store: ScriptWriter,
  private val check: OptionalTool,
  private val demoStore: DemoRepository,
) : AutoCloseable {
  private val responses = MutableStateFlow<List<VideoDemoResponse>>(emptyList())

  private val workStates = ConcurrentHashMap<String, WorkState>()
  private val busyFlags = ConcurrentHashMap<String, AtomicBoolean>()
  private val pendingTexts = ConcurrentHashMap<String, String>()
  private val phaseLabels = ConcurrentHashMap<String, String>()
  /**
   * Holds at most one demo id, which is the one reported as active.
   */
  private val activeId = AtomicReference<String?>(null)

  private class Snapshot(
    val createdAt: Long,
    val workStates: Map<String, WorkState>,
    val ids: Set<String>,
    val titles: Map<String, String>,
    val paths: Map<String, String>,
  )

  private data class Fitted(val scenes: List<SceneFile>, val changes: List<VideoDemoChange>, val note: String?)

  companion object {
    // Uses the first non-blank cleaned line, capped at 120 characters. Falls back to "Demo" for an
    // empty or all-blank script.
    fun titleFrom(script: String): String =
      script.lineSequence().map(::cleanLine).firstOrNull { it.isNotEmpty() }?.take(120) ?: "Demo"

    fun toZipName(title: String): String = "${DemoPageExporter.slugify(title)}.zip"

    // Trims, strips leading '#', then trims again. "## Intro " becomes "Intro", and a lone "#"
    // becomes empty so it gets skipped.
    private fun cleanLine(line: String): String = line.trim().trimStart('#').trim()

    // Assembles one demo's response from its stored file, its recording and any running work.
    private fun buildResponse(
      raw: ChromeFlows.Recorded?,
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
      val video = raw?.video
      // Running work overrides everything. Otherwise "checking" or "speaking" (when the snapshot
      // label starts with "Checking") applies only while narrating, and "ready" otherwise.
      // Progress takes the work problem before the snapshot path.
      return VideoDemoResponse(
        id = file.id, title = file.title, source = file.source,
        createdAt = file.createdAt, updatedAt = file.updatedAt, origin = file.origin,
        recording = file.recording.takeIf { raw != null },
        video = if (raw != null && video != null) {
          val chromeVideo = raw.flow.video
          // Bytes come from the file on disk. If that size can't be read, they fall back to the
          // recorded value, then 0. Missing flow metadata zeroes the other fields.
          ChromeVideoResponse(
            url = "$publicUrl/${DemoPageExporter.videoFileName(video)}",
            durationMs = chromeVideo?.durationMs ?: 0,
            width = chromeVideo?.width ?: 0,
            height = chromeVideo?.height ?: 0,
            bytes = demos.runCatching { Files.size(video) }.getOrDefault(chromeVideo?.bytes ?: 0L),
          )
        } else null,
        scenes = shaped.scenes, changes = file.changes, note = file.note,
        timeline = shaped.timeline, lengthMs = shaped.lengthMs,
        voice = file.voice, effect = file.effect,
        active = demos.activeId.get() == file.id,
        state = state?.takeIf { it.running }?.state ?: snapshot.titles[file.id].let { label ->
          (if (label?.startsWith("Checking") == true) "checking" else "speaking").takeIf { narrating } ?: "ready"
        },
        phase = state?.takeIf { it.running }?.phase ?: (snapshot.titles[file.id] ?: "Reading the lines aloud").takeIf { narrating },
        progress = state?.problem ?: snapshot.paths[file.id],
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
