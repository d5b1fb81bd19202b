/*
 * Runs a capture plan as a browser scenario, with an optional prepare step followed by one step
 * per plan checkpoint. Each checkpoint step performs its action, takes a screenshot with element
 * boxes, checks the frame against the plan viewport, and appends a DemoCheckpoint to the caller's
 * shared list. Timings are milliseconds measured from the caller's `started` nanoTime. The
 * callbacks report each step title as it begins and, on failure, the page location.
 */
package app.demo

import com.altatix.client.response.DemoAsset
import com.altatix.client.response.DemoBox
import com.altatix.client.response.DemoCheckpoint
import com.altatix.client.response.DemoFrame
import com.altatix.demo.CaptureLimits
import com.altatix.demo.CapturePlan
import java.nio.file.Files
import java.nio.file.Path

internal class CaptureScenario(
  private val plan: CapturePlan,
  private val onStep: (String) -> Unit,
  private val onLocation: (String?) -> Unit,
  private val dir: Path,
  private val limits: CaptureLimits,
  private val checkpoints: MutableList<DemoCheckpoint>,
  private val started: Long,
) : Scenario {
  override val name = "CAPTURE"
  private val group = "demo"
  override val title = plan.title
  override val steps = ScenarioSteps {
    plan.prepare?.let { prepare -> step("Prepare") { prepare(session().page()) } }
    for (checkpoint in plan.checkpoints) {
      step(checkpoint.title) {
        val page = session().page()
        onStep(checkpoint.title)
        try {
          checkpoint.perform(page)
        } catch (e: Throwable) {
          // Remember where the app was when the step failed; null if it cannot be read.
          onLocation(
            runCatching {
              // Builds the path plus query, using "/" for an empty path; for example, an empty
              // path with query "a=1" gives "/?a=1", and "/login" with no query gives "/login".
              page.uri().let { it.rawPath.ifEmpty { "/" } + (it.rawQuery?.let { q -> "?$q" } ?: "") }
            }.getOrNull(),
          )
          // Rethrowing lets the step fail after the location has been reported.
          throw e
        }
        val screenshot = Files.createDirectories(session().artifactsDir().resolve("checkpoints"))
          .resolve("${checkpoint.id}.png")
        // The start is taken after the directory exists, so it times only the capture.
        val startedMs = elapsed(started)
        val frame = page.capture(screenshot, checkpoint.targets, plan.fullPage)
        val endedMs = elapsed(started)
        // A frame whose size or scale factor differs from the plan fails the step, and that
        // checkpoint is not recorded.
        if (frame.width != plan.viewport.width || frame.height != plan.viewport.height ||
          frame.deviceScaleFactor != plan.deviceScaleFactor
        ) {
          throw IllegalStateException("Captured viewport differs from the plan.")
        }
        RecordingStore.writeFile(dir, limits.bytes)
        // Appended only after every check has passed, so the list size counts the completed
        // checkpoints, which the runner compares with the plan.
        checkpoints += DemoCheckpoint(
          checkpoint.id,
          checkpoint.title,
          startedMs,
          endedMs,
          DemoFrame(
            frame.width,
            frame.height,
            frame.deviceScaleFactor,
            frame.scrollX,
            frame.scrollY,
            frame.boxes.mapValues { (_, box) -> DemoBox(box.x, box.y, box.width, box.height) },
          ),
          screenshot.toAsset(dir),
        )
      }
    }
  }

  private companion object {
    /**
     * Integer division truncates, so started=0 and nanoTime=2_500_900_000 give 2500.
     */
    fun elapsed(started: Long): Long =
      (System.nanoTime() - started) / 1_000_000

    fun Path.toAsset(dir: Path): DemoAsset =
      RecordingStore.buildAsset(dir, this)
  }
}
