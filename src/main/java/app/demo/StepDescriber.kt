package app.demo

import com.altatix.client.request.ChromeStep
import com.altatix.client.request.DemoStep
import java.net.URI

/**
 * Turns a recorded step into a one-line, human-readable description,
 * e.g. "Fill in \"Email\"" or "Pick \"Gold\" in \"Color\"".
 */
object StepDescriber {
    /**
     * Describes a [ChromeStep], or null when the action is unknown or the step needs a
     * readable target that it doesn't have.
     */
    fun describeChromeStep(step: ChromeStep): String? {
        // Names are capped at 60 chars and shown in curly quotes. A blank name counts as no
        // target.
        val target = step.target?.name?.trim()?.take(60)?.takeIf { it.isNotEmpty() }?.let { "“$it”" }
        val value = step.value?.trim()?.take(40)?.takeIf { it.isNotEmpty() }
        return when (step.action) {
            "navigate" -> "Go to ${pathAndQuery(step.value ?: step.url)}"
            "click" -> target?.let { "Click $it" }
            "fill" -> when {
                // Secret values are never written into the text.
                target != null && !step.secret && value != null -> "Type “$value” in $target"
                target != null -> "Fill in $target"
                else -> null
            }
            "select" -> when {
                target != null && value != null -> "Pick “$value” in $target"
                target != null -> "Pick an option in $target"
                else -> null
            }
            "check" -> target?.let { if (step.target?.role == "radio") "Choose $it" else "Tick $it" }
            "uncheck" -> target?.let { "Untick $it" }
            else -> null
        }
    }

    /**
     * Describes a [DemoStep]. Uses [describeChromeStep] where it yields a description, then
     * falls back to the generic form (`"Action value in X"`).
     */
    fun describeDemoStep(step: DemoStep): String {
        val target = step.target?.name?.trim()?.takeIf { it.isNotEmpty() }?.let { "“$it”" }
        // The value doubles as the url, so a navigate step is described from it.
        val shaped = describeChromeStep(ChromeStep(step.action, step.target, step.value, step.value ?: ""))
        if (shaped != null) return shaped
        val verb = step.action.replaceFirstChar { it.uppercase() }
        val value = step.value?.trim()?.takeIf { it.isNotEmpty() }
        // Null parts are skipped, giving forms like "Press Enter in “Search”" or just "Hover".
        return listOfNotNull(verb, value, target?.let { "in $it" }).joinToString(" ")
    }

    /** Reduces a URL to its path + query, or keeps the input if it can't be parsed; at most 80 chars. */
    private fun pathAndQuery(url: String): String = runCatching {
        // Unparseable input throws here, and the input itself is returned.
        val uri = URI(url)
        // Opaque URIs have no path, so they show as "/".
        val path = uri.rawPath.orEmpty().ifEmpty { "/" }
        val query = uri.rawQuery?.let { "?$it" }.orEmpty()
        "$path$query"
    }.getOrDefault(url).take(80)
}
