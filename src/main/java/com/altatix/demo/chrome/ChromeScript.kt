package com.altatix.demo.chrome

import com.altatix.client.request.ChromeFlowRequest
import com.altatix.client.request.ChromeStep
import com.altatix.client.request.DemoScene
import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoStep
import java.net.URI

/**
 * A Chrome flow recording turned into a web demo script.
 */
object ChromeScript {

    /** Actions that are kept; any other step is dropped. */
    private val supportedActions = setOf("click", "fill", "press", "select", "check", "uncheck", "navigate")

    data class Converted(val script: DemoScript, val notes: List<String>)

    fun convert(payload: ChromeFlowRequest): Converted {
        val origin = originOf(payload.origin)
        val notes = mutableListOf<String>()

        data class Page(val url: String, val steps: MutableList<ChromeStep>)
        val pages = mutableListOf<Page>()

        for (step in payload.steps) {
            if (step.action !in supportedActions) continue
            // Secret steps are dropped; a single note says so.
            if (step.secret) {
                // Only one password note is kept, however many secret steps there are; later ones
                // are found by the note's prefix.
                if (notes.none { it.startsWith("A password") }) {
                    notes += "A password typed on ${pageLabel(step, origin)} was left out. Sign in once in the studio's browser: recordings start signed in."
                }
                continue
            }
            // Query and fragment are cut, so "/cart?id=3" and "/cart#top" group as one page
            // "/cart". A URL on another origin stays absolute and so always starts its own page.
            val path = relativePath(step.url, origin).substringBefore('?').substringBefore('#')
            // Consecutive steps on the same path share a page, up to 20 steps each.
            val current = pages.lastOrNull()
            // A new scene starts on a path change or once the current one holds 20 steps, so 45
            // steps on one path give scenes of 20, 20 and 5.
            if (current == null || current.url != path || current.steps.size >= 20) {
                pages += Page(path, mutableListOf(step))
            } else {
                current.steps += step
            }
        }

        if (pages.size > 30) notes += "Only the first 30 pages were kept; the rest were left out."

        val kept = pages.take(30)
        val title = payload.title.trim().ifEmpty { payload.steps.firstOrNull()?.pageTitle?.trim().orEmpty() }
            .ifEmpty { "Recorded in Chrome" }
        // The description counts every recorded step, dropped ones included.
        val script = DemoScript(
            title = title.take(120),
            surface = "web",
            origin = origin,
            summary = "Recorded in Chrome: ${payload.steps.size} step${if (payload.steps.size == 1) "" else "s"} on ${URI(origin).host}.",
            setup = listOf(DemoStep(action = "navigate", value = relativePath(payload.startUrl, origin))),
            scenes = kept.mapIndexed { index, (page, steps) ->
                DemoScene(
                    id = "s${index + 1}",
                    title = (steps.firstOrNull { it.pageTitle.isNotBlank() }?.pageTitle?.trim()?.take(120)
                        ?: page.ifEmpty { "/" }),
                    steps = steps.map {
                        DemoStep(it.action, it.target, it.value?.let { v -> if (it.action == "navigate") relativePath(v, origin) else v })
                    },
                    // The last clicked element, else the last step that has a target.
                    focus = steps.lastOrNull { it.action == "click" }?.target
                        ?: steps.lastOrNull { it.target != null }?.target,
                )
            },
        )
        return Converted(script, notes)
    }

    /** "https://host:port" out of a full URL, or the URL unchanged if it cannot be parsed. */
    fun originOf(url: String): String = runCatching {
        // The port is kept only when the URL names one, since an absent port reads as -1. An
        // unparsable URL throws and falls back to the input.
        val uri = URI(url)
        "${uri.scheme}://${uri.host}${if (uri.port > 0) ":${uri.port}" else ""}"
    }.getOrDefault(url)

    /** The path of a URL that lives under [origin], or the URL unchanged if it does not. */
    private fun relativePath(url: String, origin: String): String =
        if (originOf(url) == origin) url.removePrefix(origin).ifEmpty { "/" } else url

    private fun pageLabel(step: ChromeStep, origin: String): String =
        step.pageTitle.trim().ifEmpty { relativePath(step.url, origin) }
}
