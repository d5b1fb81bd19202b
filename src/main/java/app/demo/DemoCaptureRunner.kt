/*
 * Runs one capture plan under a duration limit and turns each outcome (success, failure, timeout
 * or cancellation) into a DemoRecording with a status and an error message. It builds a
 * CaptureScenario that shares the checkpoint list and writes the failure location back into a
 * local variable, then executes it through ScenarioExecutor. On a passed run it collects the .webm
 * files and checks that every checkpoint was recorded. Cancellation saves a CANCELLED recording
 * and then rethrows.
 */
package app.demo

import com.altatix.automator.run.CaptureOptions
import com.altatix.automator.run.RunConfig
import com.altatix.automator.run.event.RunFinished
import com.altatix.automator.run.event.RunStatus
import com.altatix.client.response.DemoAsset
import com.altatix.client.response.DemoCaptureStatus
import com.altatix.client.response.DemoCheckpoint
import com.altatix.client.response.DemoRecording
import com.altatix.demo.CaptureLimits
import com.altatix.demo.CapturePlan
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal class DemoCaptureRunner(
  private val limits: CaptureLimits,
) {
  suspend fun capture(
    plan: CapturePlan,
    dir: Path,
    output: Path,
    recordVideo: Boolean,
    onStep: (String) -> Unit,
  ): DemoRecording {
    val startedAt = System.currentTimeMillis()
    val started = System.nanoTime()
    // The scenario appends to this list during the run, and buildRecording copies it later, so a
    // thread-safe list is used.
    val checkpoints = CopyOnWriteArrayList<DemoCheckpoint>()
    // Stays FAILED unless the run passes with every checkpoint, or cancellation sets CANCELLED.
    var status = DemoCaptureStatus.FAILED
    var error: String? = null
    var assets: List<DemoAsset> = emptyList()
    // Set through the scenario's callback when a checkpoint throws, and used only in
    // failureMessage.
    var location: String? = null
    try {
      val scenario = CaptureScenario(plan, onStep, { location = it }, dir, limits, checkpoints, started)
      val config = RunConfig(
        outputDir = dir,
        record = recordVideo,
        viewport = plan.viewport,
        captureOptions = CaptureOptions(deviceScaleFactor = plan.deviceScaleFactor),
        recordVideo = plan.recordVideo,
        heal = false,
        session = plan.session,
      )
      // On timeout this returns null instead of throwing, so a timeout becomes an error message
      // while the status stays FAILED.
      val run = withTimeoutOrNull(limits.durationMs.milliseconds) {
        ScenarioExecutor(config, OriginTarget(plan.origin)).execute(listOf(scenario), listOf(WaitOptions()))
      }
      if (run == null) {
        error = "Capture exceeded its ${limits.durationMs} ms duration limit."
      } else if (run.status != RunStatus.PASSED) {
        // One scenario was passed in, so single() expects exactly one case.
        error = failureMessage(run.cases.single().failure?.stepTitle, location)
      } else {
        // Runs the blocking file walk on the IO dispatcher, where cancellation can interrupt it.
        assets = runInterruptible(Dispatchers.IO) { collectAssets(dir, run, plan) }
        // A shortfall throws into the generic catch below, which records FAILED.
        if (checkpoints.size != plan.checkpoints.size) {
          throw IllegalStateException("The recording is missing checkpoints.")
        }
        status = DemoCaptureStatus.SUCCEEDED
      }
      return buildRecording(dir, plan, output, startedAt, status, checkpoints, assets, error)
        .also { RecordingStore.saveRecording(dir, it) }
    } catch (e: CancellationException) {
      status = DemoCaptureStatus.CANCELLED
      error = "Capture was cancelled; its assets are incomplete."
      try {
        // NonCancellable lets the save run even though this coroutine is already cancelled.
        withContext(NonCancellable) {
          RecordingStore.saveRecording(
            dir,
            buildRecording(dir, plan, output, startedAt, status, checkpoints, assets, error),
          )
        }
      } catch (saveError: Exception) {
        // A failed save is attached to the cancellation, so the cancellation is still the
        // exception thrown.
        e.addSuppressed(saveError)
      }
      // Cancellation is not failure: keep cooperative cancellation intact.
      throw e
    } catch (e: Exception) {
      status = DemoCaptureStatus.FAILED
      // Only a timeout-style message is kept; any other exception becomes, for example, "Demo
      // capture could not finish (IllegalStateException)."
      error = e.message?.takeIf { it.startsWith("Capture exceeded") }
        ?: "Demo capture could not finish (${e::class.java.simpleName})."
      return buildRecording(dir, plan, output, startedAt, status, checkpoints, assets, error)
        .also { RecordingStore.saveRecording(dir, it) }
    }
  }

  private fun failureMessage(
    stepTitle: String?,
    location: String?,
  ): String {
    // A null step title means the failure happened before any step ran.
    val step = stepTitle ?: "browser setup"
    // For example, step "Open cart" with location "/login?next=/cart" matches "log-?in" and gives
    // "Capture failed at Open cart: the app showed /login?next=/cart, a sign-in page. ..."
    val page = location ?: return "Capture failed at $step."
    return "Capture failed at $step: the app showed $page${
      if (SIGN_IN_PATTERN.containsMatchIn(page)) {
        ", a sign-in page. Sign the demo in (a setup step, or mocked session answers), or start the backend it signs in against."
      } else {
        ", not what the step waited for. Is its backend running?"
      }
    }"
  }

  private fun collectAssets(
    dir: Path,
    run: RunFinished,
    plan: CapturePlan,
  ): List<DemoAsset> {
    RecordingStore.writeFile(dir, limits.bytes)
    // Walks the run directory recursively and sorts the paths so the asset order is stable.
    val recordings = Files.walk(run.directory).use { files ->
      files.filter { it.isWebm() }.sorted().map { it.toAsset(dir) }.toList()
    }
    // An empty result is an error only when the plan asks for video.
    if (plan.recordVideo && recordings.isEmpty()) {
      throw IllegalStateException("The browser did not finalize its recording.")
    }
    return recordings
  }

  private companion object {
    /**
     * Matches anywhere in the location, ignoring case, so "/SSO/callback" and "/sign-in" both
     * count.
     */
    val SIGN_IN_PATTERN = Regex("(sign-?in|log-?in|auth|sso|session)", RegexOption.IGNORE_CASE)

    fun Path.isWebm(): Boolean =
      fileName.toString().endsWith(".webm")

    fun Path.toAsset(dir: Path): DemoAsset =
      RecordingStore.buildAsset(dir, this)

    // Builds the recording persisted for every terminal status (success, failure, cancellation).
    fun buildRecording(
      dir: Path,
      plan: CapturePlan,
      output: Path,
      startedAt: Long,
      status: DemoCaptureStatus,
      checkpoints: CopyOnWriteArrayList<DemoCheckpoint>,
      assets: List<DemoAsset>,
      error: String?,
    ) = DemoRecording(
      id = dir.fileName.toString(),
      title = plan.title,
      workspace = output.toString(),
      origin = plan.origin,
      startedAt = startedAt,
      finishedAt = System.currentTimeMillis(),
      status = status,
      checkpoints = checkpoints.toList(),
      assets = assets,
      problem = error,
      surface = "web",
    )
  }
}
