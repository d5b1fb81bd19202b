package com.altatix.demo.video

import app.demo.CodedException
import app.demo.DemoRepository
import app.demo.ReconcilerModel
import app.demo.ScriptWriter
import app.demo.SpeechService
import com.altatix.client.request.ChromeFlowRequest
import com.altatix.client.request.ChromeName
import com.altatix.demo.chrome.ChromeFlows
import com.altatix.speech.Speech
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

class VideoDemos(
  private val chromeFlows: ChromeFlows,
  private val store: ScriptWriter,
  private val ai: ReconcilerModel,
  /** Voice-over. Null turns speech off. */
  private val speech: SpeechService?,
  private val scope: CoroutineScope,
  private val demos: DemoRepository,
  private val workStates: ConcurrentHashMap<String, WorkState>,
  private val busyFlags: ConcurrentHashMap<String, AtomicBoolean>,
  private val phaseLabels: ConcurrentHashMap<String, String>,
) : AutoCloseable {

  /**
   * Returns where the scene ends, in ms from the recording's start, kept within 0..durationMs; 0
   * without a video. Example: startedAt 1000, last own step at 3500 gives 2500 + 700 = 3200.
   */
  private fun sceneDurationMs(flow: ChromeFlowRequest, scenes: List<SceneFile>, index: Int): Long {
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
  private suspend fun renderSceneVideo(
    recorded: ChromeFlows.Recorded,
    scenes: List<SceneFile>,
    index: Int,
  ): java.nio.file.Path? = try {
    chromeFlows.trimRecording(recorded.id, sceneDurationMs(recorded.flow, scenes, index))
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

  class Snapshot(
    val createdAt: Long,
    val workStates: Map<String, WorkState>,
    val ids: Set<String>,
    val titles: Map<String, String>,
    val paths: Map<String, String>,
  )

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
    scope.launch { runSpeechJob(busy, path, demoId, service) }
  }

  private suspend fun loadSpeech(demo: DemoFile): Map<String, Speech> {
    val voice = demo.voice ?: return emptyMap()
    val service = speech ?: return emptyMap()
    // runInterruptible lets cancellation interrupt the blocking transcription thread.
    return runInterruptible(Dispatchers.IO) { transcribeScenes(demo, service, voice) }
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
        progress = current.progress,
        status = notice,
        running = current.running,
        error = current.error,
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
}
