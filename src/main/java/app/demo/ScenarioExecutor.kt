package app.demo

import com.altatix.automator.run.RunConfig
import com.altatix.automator.run.event.RunFinished
import com.altatix.automator.run.event.RunStatus
import com.microsoft.playwright.Browser
import com.microsoft.playwright.BrowserType
import com.microsoft.playwright.Playwright
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** The app a run opens. */
data class OriginTarget(val origin: String)

/** How long a step waits for what it looks for. */
data class WaitOptions(val timeoutMs: Double = 15_000.0)

/**
 * Runs scenarios in Debian's Chromium through Playwright, one page each: the steps in order, the
 * first failing step ending its scenario. The browser is closed at the end, which also finishes
 * the .webm video recorded into the run's folder.
 */
class ScenarioExecutor(private val config: RunConfig, private val target: OriginTarget) {

    suspend fun execute(scenarios: List<Scenario>, waits: List<WaitOptions>): RunFinished = runInterruptible(Dispatchers.IO) {
        Playwright.create(playwrightOptions()).use { playwright ->
            val browser = playwright.chromium().launch(launchOptions(config.record))
            try {
                val cases = scenarios.mapIndexed { index, scenario ->
                    runScenario(browser, scenario, waits.getOrElse(index) { WaitOptions() })
                }
                val status = if (cases.all { it.failure == null }) RunStatus.PASSED else RunStatus.FAILED
                RunFinished(status, cases, config.outputDir)
            } finally {
                browser.close()
            }
        }
    }

    private fun runScenario(browser: Browser, scenario: Scenario, wait: WaitOptions): RunFinished.Case {
        val options = Browser.NewContextOptions()
            .setViewportSize(config.viewport.width, config.viewport.height)
            .setDeviceScaleFactor(config.captureOptions.deviceScaleFactor)
        if (config.recordVideo) {
            options.setRecordVideoDir(config.outputDir.resolve("video"))
                .setRecordVideoSize(config.viewport.width, config.viewport.height)
        }
        config.session?.takeIf { Files.isRegularFile(it) }?.let { options.setStorageStatePath(it) }
        val context = browser.newContext(options)
        try {
            context.setDefaultTimeout(wait.timeoutMs)
            val session = ScenarioSteps.Session(BrowserPage(context.newPage(), target.origin), config.outputDir)
            for (step in scenario.steps.all) {
                try {
                    step.body(ScenarioSteps.StepRun(session))
                } catch (failure: Exception) {
                    return RunFinished.Case(scenario.name, RunFinished.Failure(step.title, failure.message ?: failure.javaClass.simpleName))
                }
            }
            return RunFinished.Case(scenario.name)
        } finally {
            context.close()
        }
    }

    companion object {
        /** Debian's Chromium, or the one the demo.chromium setting names. */
        fun chromiumPath(): Path = Path.of(System.getProperty("demo.chromium", "/usr/bin/chromium"))

        /** Playwright drives the machine's Chromium and downloads no browser of its own. */
        fun playwrightOptions(): Playwright.CreateOptions =
            Playwright.CreateOptions().setEnv(System.getenv() + ("PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD" to "1"))

        // Without the background-networking flags Chromium keeps reaching for hosts a closed
        // network refuses.
        fun launchOptions(headless: Boolean): BrowserType.LaunchOptions =
            BrowserType.LaunchOptions()
                .setExecutablePath(chromiumPath())
                .setHeadless(headless)
                .setArgs(
                    listOf(
                        "--disable-gpu", "--disable-quic", "--no-first-run", "--disable-background-networking",
                        "--disable-component-update", "--disable-sync",
                    ),
                )
    }
}
