package app.demo

import java.nio.file.Path

/** A named run of steps in one browser page. */
interface Scenario {
    val name: String
    val title: String
    val steps: ScenarioSteps
}

/** The steps of a [Scenario], declared with `step(title) { … }` in order. */
class ScenarioSteps(define: ScenarioSteps.() -> Unit) {
    class Step(val title: String, val body: StepRun.() -> Unit)

    /** What a running step can reach: its [session]. */
    class StepRun(private val session: Session) {
        fun session(): Session = session
    }

    /** The page of the run and the folder its files go to. */
    class Session(private val page: BrowserPage, private val artifactsDir: Path) {
        fun page(): BrowserPage = page

        fun artifactsDir(): Path = artifactsDir
    }

    private val declared = mutableListOf<Step>()

    val all: List<Step> get() = declared

    init {
        define()
    }

    fun step(title: String, body: StepRun.() -> Unit) {
        declared += Step(title, body)
    }
}
