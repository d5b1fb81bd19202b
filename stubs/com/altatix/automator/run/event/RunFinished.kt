/* Stand-in for the browser-automation library the studio ships with, which is not served: only the members this module calls. */
package com.altatix.automator.run.event

import java.nio.file.Path

/** How a run ended, each scenario's case, and the folder its files are in. */
data class RunFinished(val status: RunStatus, val cases: List<Case>, val directory: Path) {
    data class Case(val name: String, val failure: Failure? = null)

    /** The step that failed, and why. */
    data class Failure(val stepTitle: String?, val message: String)
}
