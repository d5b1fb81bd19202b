package app.demo

import com.altatix.automator.browser.Target
import com.altatix.client.Json
import com.altatix.client.request.DemoScene
import com.altatix.client.request.DemoScript
import com.altatix.client.response.DemoCaptureStatus
import com.altatix.client.response.DemoRecording
import com.altatix.demo.CaptureCheckpoint
import com.altatix.demo.CapturePlan
import com.altatix.demo.surface.StepShape
import java.nio.file.Path
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Records web demos by driving a browser through the app at the script's origin. The
 * [headless] and [fullPage] options are fixed per recorder instance.
 */
class DemoRecorder(
    private val headless: Boolean = false,
    private val fullPage: Boolean = false,
    /** Starts the app when nothing answers at its address. */
    private val launcher: Prober = Prober.bundled(),
    /** Resolves a project path from the output path and the origin; defaults to none. */
    private val pathResolver: (Path, String) -> Path? = { _, _ -> null },
) : ScriptRunner {

    override val kind: String = "web"

    override val actions: Map<String, StepShape> = StepCatalog.shapes()

    // --- Author feedback (web-specific checks) ----------------------------------------------

    /** Checks that the origin is on this machine, that navigation steps take paths starting
     *  with /, that role targets name known ARIA roles, and that mocks are well-formed
     *  (templates excused). */
    override fun checkScript(script: DemoScript): List<String> {
        val warnings = mutableListOf<String>()
        val origin = script.origin
        when {
            origin.isNullOrBlank() -> warnings.add(
                "A web demo needs the running app's address, such as http://localhost:5173."
            )
            else -> runCatching { AddressValidator.validateUrl(origin)?.let(::error) }
                .onFailure { warnings.add("The app's address must be on this machine (localhost): ${it.message}") }
        }
        // Setup steps are checked alongside scene steps.
        val steps = script.setup + script.scenes.flatMap { it.steps }
        // A missing value counts as not starting with /, so it is warned about too.
        steps.filter { it.action == "navigate" || it.action == "route" }
            .filterNot { it.value.orEmpty().startsWith("/") }
            .forEach {
                warnings.add("${it.action} takes a path on the app that starts with /, not " +
                    "\"${it.value}\".")
            }
        // Role targets must name an ARIA role the recorder knows.
        (steps.mapNotNull { it.target } + script.scenes.mapNotNull { it.focus })
            .filter { it.by == "role" && it.role != null && StepCatalog.findRole(it.role!!) == null }
            .forEach {
                warnings.add("\"${it.role}\" is not an ARIA role the recorder knows (button, link, " +
                    "heading, textbox, …).")
            }
        // Each mock must be well-formed. Template placeholders ({{name}}) are replaced before
        // the JSON parse so they don't count as invalid JSON.
        for (mock in script.mocks) {
            val route = "${mock.method} ${mock.path}"
            // The method check ignores case; the mock is later registered with the upper-cased
            // method.
            if (mock.method.uppercase() !in methods) {
                warnings.add("Mock $route: method must be one of ${methods.joinToString()}.")
            }
            if (!mock.path.startsWith("/")) {
                warnings.add("Mock $route: its path starts with /.")
            }
            // Both ends are allowed, so 100 and 599 pass and 600 does not.
            if (mock.status !in 100..599) {
                warnings.add("Mock $route: status ${mock.status} is not an HTTP status.")
            }
            if (mock.body.length > 200_000) {
                warnings.add("Mock $route: its body is longer than 200000 characters.")
            }
            // Each {{name}} placeholder, with optional inner spaces, becomes the single character
            // x before parsing, so "Hi {{ user }}" is checked as "Hi x".
            val bodyWithoutTemplates = mock.body.replace(Regex("""\{\{\s*[A-Za-z][A-Za-z0-9_]*\s*}}"""), "x")
            // Only content types containing "json" are parsed, and a blank body is never reported
            // as invalid JSON.
            if (mock.contentType.contains("json") && bodyWithoutTemplates.isNotBlank() &&
                runCatching { Json.mapper.readTree(bodyWithoutTemplates) }.isFailure
            ) {
                warnings.add("Mock $route: its body is not valid JSON.")
            }
        }
        // Duplicates are keyed on the upper-cased method and the exact path, so "get /a" and "GET
        // /a" collide. Each such pair is reported once however many copies there are.
        script.mocks.groupBy { it.method.uppercase() to it.path }.filter { it.value.size > 1 }.keys
            .forEach { warnings.add("Mock ${it.first} ${it.second} is given twice.") }
        return warnings
    }

    /**
     * Drives the web app at the script's origin and captures each scene. When nothing answers
     * there, the launcher is asked to start the app; if that fails, a failed recording is
     * saved and returned instead of throwing.
     */
    override suspend fun runScript(script: DemoScript, options: RecordingOptions): DemoRecording {
        // Throws when the origin is missing; checkScript warns about that case beforehand.
        val origin = requireNotNull(script.origin)
        options.listener("Checking $origin")
        // When the app already answers, nothing is launched, so nothing is stopped afterwards.
        if (HttpProbe.isReachable(origin)) return capture(script, options)

        // Nothing answers: try to start the app, and record a failure if that isn't possible.
        val target = try {
            launcher.probe(origin, options.outputPath, options.listener)
        } catch (problem: ProbeException) {
            return recordFailure(script, options, problem.message)
        } ?: return recordFailure(
            script, options,
            "Nothing answers at $origin, and nothing here could be started for it. " +
                "Start the app from the Run panel, or change the address.",
        )
        // We started the app, so we stop it once capture is over.
        return try {
            // The started target's name replaces the script's origin for the whole capture.
            capture(script.copy(origin = target.name), options)
        } finally {
            // Shutdown must finish even if capture was cancelled.
            withContext(NonCancellable) { runCatching { target.stop() } }
        }
    }

    /** Saves and returns a failed recording carrying [message]. */
    private suspend fun recordFailure(
        script: DemoScript,
        options: RecordingOptions,
        message: String?,
    ): DemoRecording {
        // A failed recording has zero duration: it starts and finishes at the same instant.
        val now = System.currentTimeMillis()
        val recording = DemoRecording(
            id = options.inputPath.fileName.toString(), title = script.title,
            workspace = options.outputPath.toString(), origin = script.origin ?: "",
            startedAt = now, finishedAt = now, status = DemoCaptureStatus.FAILED,
            checkpoints = emptyList(), problem = message, surface = kind,
        )
        // The failure is saved before it is returned, so it stays on record like any other
        // recording.
        RecordingStore.saveRecording(options.inputPath, recording)
        return recording
    }

    private suspend fun capture(script: DemoScript, options: RecordingOptions): DemoRecording {
        val totalScenes = script.scenes.size
        val plan = CapturePlan(
            title = script.title,
            origin = requireNotNull(script.origin),
            session = pathResolver(options.outputPath, requireNotNull(script.origin)),
            fullPage = fullPage,
            // Only needed when the script has mocks or setup steps.
            prepare = if (script.setup.isEmpty() && script.mocks.isEmpty()) null
                             else ({ applyMocksAndSetup(script, this) }),
            checkpoints = script.scenes.map { scene ->
                val focus = scene.focus?.let(StepCatalog::toTarget)
                CaptureCheckpoint(
                    id = scene.id,
                    title = scene.title,
                    targets = if (focus != null) mapOf("focus" to focus) else emptyMap(),
                    perform = { applyScene(scene, focus, this) },
                )
            },
        )
        options.listener("Opening ${plan.origin}")
        // Counts completed scenes for the progress message, for example "Scene 2 of 5: …".
        var done = 0
        // Reports progress as each scene is captured.
        return DemoCaptureRunner(options.limits).capture(plan, options.inputPath, options.outputPath, headless) {
            done += 1
            options.listener("Scene $done of $totalScenes: $it")
        }
    }

    // --- Mocks and setup ----------------------------------------------------------------------

    private fun applyMocksAndSetup(script: DemoScript, page: BrowserPage) {
        for (mock in script.mocks) {
            // Mocks are registered before the setup steps run, so any request a setup step causes
            // already meets them.
            page.addMock(mock.method.uppercase(), mock.path, mock.status, mock.contentType, mock.body)
        }
        for (step in script.setup) StepCatalog.runStep(page, step)
    }

    // --- The interaction surface --------------------------------------------------------------

    /** Runs a scene's steps in order, then brings its focus target into view and highlights it. */
    private fun applyScene(scene: DemoScene, focus: Target?, page: BrowserPage) {
        for (step in scene.steps) StepCatalog.runStep(page, step)
        // Without a focus target, the scene only runs its steps.
        if (focus != null) {
            page.scrollTo(focus)
            page.highlight(focus)
        }
    }

    companion object {
        private val methods = setOf("GET", "POST", "PUT", "PATCH", "DELETE")
    }
}
