/*
 * Runs a terminal demo script's shell commands against the real backend and turns each scene's
 * recent output into a rendered PNG checkpoint. runScript runs the setup steps, then each scene's
 * steps through runStep, which passes the previous step's output forward so that an "expect" step
 * can check it. Run steps inside scenes also append their command and output lines to a replay
 * buffer that is shared across scenes. After each scene, the tail of that buffer is rendered, a
 * file write goes through RecordingStore, and a timed checkpoint is added. Each exit path calls
 * save, which stores a DemoRecording holding the checkpoints gathered so far.
 */
package app.demo

import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoStep
import com.altatix.client.response.DemoCaptureStatus
import com.altatix.client.response.DemoCheckpoint
import com.altatix.client.response.DemoFrame
import com.altatix.client.response.DemoRecording
import com.altatix.demo.surface.StepShape
import com.altatix.demo.surface.terminal.TerminalScreen
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Captures a terminal demo: runs the script's `run` commands for real in the open folder and
 * records each scene's output as a screenshot checkpoint.
 */
class TerminalDemoRecorder(
    private val runner: CommandRunner = ShellCommandRunner(),
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
) : ScriptRunner {

    override val kind: String = "terminal"

    override val actions: Map<String, StepShape> = linkedMapOf(
        "run" to StepShape(target = false, value = true, means = "runs value as a shell command in the open folder, such as curl -s localhost:8080/api/orders"),
        "expect" to StepShape(target = false, value = true, means = "checks that the last command's output contains value"),
    )

    /**
     * Checks the script without running anything and collects one message per problem: a scene
     * with no run step, a scene that sets focus, and any mocks. An empty list means none of these
     * problems was found.
     */
    override fun checkScript(script: DemoScript): List<String> = buildList {
        script.scenes.filter { scene -> scene.steps.none { it.action == "run" } }
            .forEach { add("Scene ${it.id} runs no command; a terminal scene shows one.") }
        script.scenes.filter { it.focus != null }
            .forEach { add("Scene ${it.id}: a terminal scene's focus is its own output; leave focus out.") }
        if (script.mocks.isNotEmpty()) {
            add("Mocks answer a browser's requests; a terminal demo calls the real backend.")
        }
    }

    override suspend fun runScript(script: DemoScript, options: RecordingOptions): DemoRecording {
        val path = options.inputPath
        val startMs = System.currentTimeMillis()
        val startNs = System.nanoTime()
        val checkpoints = mutableListOf<DemoCheckpoint>()
        // Run steps append to this buffer, and each render takes only its last RENDER_LINES
        // entries. Lines from earlier scenes can therefore still appear on a later screen, marked
        // as not current.
        val lastOutput = mutableListOf<TerminalScreen.Line>()
        val screen = TerminalScreen()
        // Passed from step to step. Setup steps set it too, so a scene's first expect can check
        // output from setup.
        var lastCommandOutput = ""
        // Stays FAILED unless the timed block completes. A caught ActionFailure or other Exception
        // keeps this value.
        var status = DemoCaptureStatus.FAILED
        var message: String?
        try {
            val checkpointsDir = runInterruptible(Dispatchers.IO) { ensureCheckpointsDir(path) }
            // Returns null when the whole capture runs past durationMs. The block's final true
            // tells a completed capture apart from a timeout.
            val finished = withTimeoutOrNull(options.limits.durationMs) {
                if (script.setup.isNotEmpty()) {
                    options.listener("Preparing: ${script.setup.size} setup step(s)")
                }
                for (step in script.setup) {
                    // Setup uses a no-op sink, so setup commands never reach the replay buffer or
                    // any screenshot.
                    lastCommandOutput = runStep(step, lastCommandOutput, options) { _, _ -> }
                }
                for ((sceneIndex, scene) in script.scenes.withIndex()) {
                    options.listener("Scene ${sceneIndex + 1} of ${script.scenes.size}: ${scene.title}")
                    // Lines from earlier scenes are no longer current.
                    lastOutput.replaceAll { it.copy(current = false) }
                    for (step in scene.steps) {
                        lastCommandOutput = runStep(step, lastCommandOutput, options) { command, result ->
                            lastOutput.add(TerminalScreen.Line(command, command = true, current = true))
                            // Trailing whitespace is trimmed, then only the last MAX_REPLAY_LINES
                            // lines are kept. For example, 1000 output lines add the command plus
                            // 400 lines.
                            result.trimEnd().lines().takeLast(MAX_REPLAY_LINES)
                                .forEach { lastOutput.add(TerminalScreen.Line(it, command = false, current = true)) }
                        }
                    }
                    val assetPath = checkpointsDir.resolve("${scene.id}.png")
                    // from and to bracket only the render, in milliseconds since the capture
                    // began, measured with the monotonic clock.
                    val from = elapsedSince(startNs)
                    val region = runInterruptible(Dispatchers.IO) {
                        screen.render(script.title, lastOutput.takeLast(RENDER_LINES), assetPath)
                    }
                    val to = elapsedSince(startNs)
                    runInterruptible(Dispatchers.IO) {
                        RecordingStore.writeFile(path, options.limits.bytes)
                    }
                    // When render returns no region, the frame has no focus region.
                    val frameRegions = region?.let { mapOf("focus" to it) } ?: emptyMap()
                    val frame = DemoFrame(1440, 810, 2.0, 0.0, 0.0, frameRegions)
                    checkpoints += DemoCheckpoint(
                        id = scene.id,
                        title = scene.title,
                        startMs = from,
                        endMs = to,
                        frame = frame,
                        image = RecordingStore.buildAsset(path, assetPath),
                    )
                }
                true
            }
            message = if (finished == null) {
                "Capture exceeded its ${options.limits.durationMs} ms duration limit."
            } else {
                status = DemoCaptureStatus.SUCCEEDED
                null
            }
            return save(path, script, options, startMs, status, checkpoints, message)
        } catch (cancellation: CancellationException) {
            status = DemoCaptureStatus.CANCELLED
            message = "Capture was cancelled; its assets are incomplete."
            try {
                withContext(NonCancellable) {
                    save(path, script, options, startMs, status, checkpoints, message)
                }
            } catch (failure: Exception) {
                cancellation.addSuppressed(failure)
            }
            throw cancellation
        } catch (failure: ActionFailure) {
            message = failure.message
            return save(path, script, options, startMs, status, checkpoints, message)
        } catch (failure: Exception) {
            // A message starting with "Capture exceeded" is kept as it is. Any other exception is
            // reported only by its class name.
            message = failure.message?.takeIf { it.startsWith("Capture exceeded") }
                ?: "Terminal capture could not finish (${failure.javaClass.simpleName})."
            return save(path, script, options, startMs, status, checkpoints, message)
        }
    }

    private suspend fun runStep(
        step: DemoStep,
        lastCommandOutput: String,
        options: RecordingOptions,
        sink: (command: String, output: String) -> Unit,
    ): String {
        val value = step.value ?: ""
        return when (step.action) {
            "run" -> {
                val output = runner.runCommand(value, options.outputPath, timeoutMs, options.inputPath)
                // The sink runs before the timeout and exit-code checks, so the replay buffer
                // receives a failing command's lines even though the step then throws.
                sink(value, output.output)
                // Integer division, so 60000 ms reads "60 s" and 1500 ms reads "1 s".
                if (output.timedOut) fail("\"${value.take(80)}\" did not finish within ${timeoutMs / 1000} s.")
                if (output.exitCode != 0) {
                    // Only the last line of trimmed output, cut to 160 characters, is quoted. For
                    // example, exit code 7 gives "\"curl ...\" exited with 7: <last line>".
                    val last = output.output.trim().lines().lastOrNull().orEmpty()
                    fail("\"${value.take(80)}\" exited with ${output.exitCode}: ${last.take(160)}")
                }
                // The full output becomes lastCommandOutput, which a following "expect" checks.
                output.output
            }
            "expect" -> {
                // A plain, case-sensitive substring test against the previous step's output. The
                // output passes through unchanged, so several expects in a row all check the same
                // command.
                if (!lastCommandOutput.contains(value)) fail("The output did not contain \"${value.take(80)}\".")
                lastCommandOutput
            }
            else -> fail("Unknown terminal action ${step.action}.")
        }
    }

    /**
     * Returning Nothing lets fail stand in expression position. runScript catches ActionFailure on
     * its own and uses its message as the recording's problem.
     */
    private fun fail(message: String): Nothing = throw ActionFailure(message)

    private fun elapsedSince(since: Long): Long =
        (System.nanoTime() - since) / 1_000_000

    /**
     * finishedAt is read when the recording is built. checkpoints.toList() copies the list, so
     * later appends do not change a recording that has already been built.
     */
    private fun buildRecording(
        path: Path,
        script: DemoScript,
        options: RecordingOptions,
        startMs: Long,
        status: DemoCaptureStatus,
        checkpoints: List<DemoCheckpoint>,
        message: String?,
    ) = DemoRecording(
        id = path.fileName.toString(),
        title = script.title,
        workspace = options.outputPath.toString(),
        startedAt = startMs,
        finishedAt = System.currentTimeMillis(),
        status = status,
        checkpoints = checkpoints.toList(),
        problem = message,
        surface = kind,
    )

    private suspend fun save(
        path: Path,
        script: DemoScript,
        options: RecordingOptions,
        startMs: Long,
        status: DemoCaptureStatus,
        checkpoints: List<DemoCheckpoint>,
        message: String?,
    ): DemoRecording = buildRecording(path, script, options, startMs, status, checkpoints, message)
        .also { RecordingStore.saveRecording(path, it) }

    /**
     * createDirectories also succeeds when the folder already exists, so repeat captures reuse it.
     */
    private fun ensureCheckpointsDir(path: Path): Path =
        Files.createDirectories(path.resolve("checkpoints"))

    companion object {
        // Limit for each run command, separate from the overall options.limits.durationMs.
        private const val DEFAULT_TIMEOUT_MS = 60_000L
        private const val MAX_REPLAY_LINES = 400
        // Larger than MAX_REPLAY_LINES, so one screenshot can span output from more than one
        // command.
        private const val RENDER_LINES = 600
    }

    private class ActionFailure(message: String) : RuntimeException(message)
}
