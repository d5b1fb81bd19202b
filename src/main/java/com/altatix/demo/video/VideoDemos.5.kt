package com.altatix.demo.video

import app.ApiException
import app.demo.DemoRepository
import app.demo.ReconcilerModel
import app.demo.ScriptWriter
import app.demo.TimelineBuilder
import com.altatix.client.response.VideoDemoResponse
import com.altatix.client.response.VideoDemoScene
import com.altatix.demo.chrome.ChromeFlows
import com.altatix.demo.video.render.DemoMp4
import com.altatix.demo.video.render.Overlays
import com.altatix.demo.video.render.Placed
import com.altatix.demo.video.render.SceneCut
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class VideoDemos(
  private val chromeFlows: ChromeFlows,
  private val ffmpeg: suspend () -> Path?,
  private val ai: ReconcilerModel,
  private val store: ScriptWriter,
  private val demoStore: DemoRepository,
) : AutoCloseable {
  /** Per-demo work state, in memory. */
  private val workStates = ConcurrentHashMap<String, WorkState>()

  private class Snapshot(
    val at: Long,
    val states: Map<String, WorkState>,
    val ids: Set<String>,
    val names: Map<String, String>,
    val values: Map<String, String>,
  )

  // --- MP4 export ---------------------------------------------------------------------------

  suspend fun exportMp4(demoId: String): VideoDemoResponse {
    val folder = requireFolder()
    val ffmpegPath =
      ffmpeg() ?: throw ApiException(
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
        ?: throw ApiException(409, "This demo has no take yet: record it in Chrome first.")
    val video = chromeFlows.takeVideo(take)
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
        response.timeline ?: throw ApiException(409, "This demo has no take yet: record it in Chrome first.")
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
                  captionBox = Placed(box.box, box.viewport),
                ))
              }
            }
          val moves =
            scene.camera.map { move ->
              SceneCut.Move(
                frame = sceneFrame(scene, move.atMs),
                untilFrame = sceneFrame(scene, move.untilMs),
                x = move.x,
                y = move.y,
                zoom = move.zoom,
                easeFrames = TimelineBuilder.msToFrames(move.easeMs),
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
      val name =
        if (result.encoded == 0) "The MP4 and its subtitles are ready."
        else "The MP4 and its subtitles are ready: ${result.encoded} scene" +
          "${if (result.encoded == 1) "" else "s"} encoded."
      handle.announce(name)
    }
    // The demo is read again after the work is started and returned from here.
    return fetchDemo(demoId)
  }

  companion object
}
