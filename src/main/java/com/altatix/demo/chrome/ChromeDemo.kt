package com.altatix.demo.chrome

import com.altatix.client.request.ChromeFlowRequest
import com.altatix.client.request.ChromeStep
import com.altatix.client.request.ChromeViewport
import com.altatix.client.request.DemoScene
import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoStep
import com.altatix.client.response.DemoBox
import java.net.URI
import java.nio.file.Path

/**
 * Translates a recorded [ChromeFlowRequest] into a [DemoScript] and its frames, entirely locally.
 */
object ChromeDemo {

    /** The interactive actions worth showing a viewer. */
    private val interactiveActions = setOf("click", "fill", "press", "select", "check", "uncheck", "navigate")

    /** Consecutive actions on one path become one scene. */
    private data class Group(val path: String, val steps: MutableList<IndexedValue<ChromeStep>>)

    /** One frame: its scene, its screenshot, and the box to zoom toward. */
    data class Frame(
        val scene: String,
        val picture: Path,
        val viewport: ChromeViewport?,
        val focus: DemoBox?,
    )

    data class Built(val script: DemoScript, val frames: List<Frame>)

    fun build(request: ChromeFlowRequest, pictures: List<Path?>): Built {
        val origin = ChromeScript.originOf(request.origin)
        // The index is taken before filtering, so each entry's index still points into
        // request.steps and into pictures, which is matched to the steps by position.
        val actionable = request.steps.withIndex()
            .filter { it.value.action in interactiveActions }

        // Contiguous groups keep the flow's story true to its order.
        val groups = mutableListOf<Group>()
        for (entry in actionable) {
            val path = rawPathOf(entry.value.url)
            val open = groups.lastOrNull()
            if (open != null && open.path == path) {
                open.steps.add(entry)
            } else {
                groups.add(Group(path, mutableListOf(entry)))
            }
        }

        val scenes = mutableListOf<DemoScene>()
        val frames = mutableListOf<Frame>()

        for (group in groups) {
            // The group's frame: the last captured step whose page stayed on the group's path,
            // else simply the group's last captured step.
            val landing = group.steps.lastOrNull { indexed ->
                pictures.getOrNull(indexed.index) != null &&
                    rawPathOf(indexed.value.afterUrl ?: indexed.value.url) == group.path
            }
            // Groups with no captured picture are skipped entirely, so they get neither a scene
            // nor a frame.
            val anchor = landing ?: group.steps.lastOrNull { pictures.getOrNull(it.index) != null } ?: continue

            // Ids count only the scenes actually added, so a skipped group leaves no gap (s1, s2,
            // s3).
            val sceneId = "s${scenes.size + 1}"
            val stepsInScene = group.steps.map { it.value }
            scenes.add(
                DemoScene(
                    id = sceneId,
                    title = sceneTitle(stepsInScene, group.path),
                    caption = summarize(stepsInScene),
                    steps = toDemoSteps(stepsInScene, origin),
                ),
            )
            // Only a step that stayed on the group's path gets a focus box.
            val focus = if (landing != null) focusBox(anchor.value) else null
            frames.add(Frame(sceneId, pictures[anchor.index]!!, anchor.value.viewport, focus))
        }

        // A flow whose last action leads to another path gets one closing scene for where it
        // leads, unless that picture is already used.
        val finaleTarget = actionable.lastOrNull()
        val afterUrl = finaleTarget?.value?.afterUrl
        // The picture can already be in use when the last group fell back to this same step as its
        // anchor; adding it again would show one screenshot twice.
        if (finaleTarget != null && afterUrl != null &&
            rawPathOf(afterUrl) != rawPathOf(finaleTarget.value.url) &&
            pictures.getOrNull(finaleTarget.index) != null &&
            frames.none { it.picture == pictures[finaleTarget.index] }
        ) {
            val sceneId = "s${scenes.size + 1}"
            scenes.add(
                DemoScene(
                    id = sceneId,
                    title = "Result",
                    caption = "Where it leads: ${rawPathOf(afterUrl)}",
                    steps = listOf(DemoStep(action = "route", value = rawPathOf(afterUrl))),
                ),
            )
            frames.add(Frame(sceneId, pictures[finaleTarget.index]!!, finaleTarget.value.viewport, focus = null))
        }

        // The request title is used first, then the first step's page title, then a fixed default.
        val title = request.title.trim().ifEmpty { request.steps.firstOrNull()?.pageTitle?.trim().orEmpty() }
            .ifEmpty { "Recorded in Chrome" }
            .take(120)
        // An origin that cannot be parsed is shown as is.
        val host = runCatching { URI(origin).host }.getOrDefault(origin)

        // Each scene has exactly one frame, so capping both at 30 keeps them paired.
        return Built(
            script = DemoScript(
                title = title,
                surface = "web",
                origin = origin,
                summary = "Recorded in Chrome on $host.",
                scenes = scenes.take(30),
            ),
            frames = frames.take(30),
        )
    }

    /** The step's box, if it lies inside the viewport. */
    private fun focusBox(step: ChromeStep): DemoBox? {
        val box = step.box ?: return null
        val viewport = step.viewport ?: return null
        // The whole box must fit inside the viewport: x=300 with width=50 in a 320-wide viewport
        // ends at 350 and is rejected.
        val plausible = box.x >= 0 && box.y >= 0 && box.width > 0 && box.height > 0 &&
            box.x + box.width <= viewport.width && box.y + box.height <= viewport.height
        return box.takeIf { plausible }
    }

    private fun sceneTitle(steps: List<ChromeStep>, path: String): String {
        val pageTitle = steps.firstOrNull { it.pageTitle.isNotBlank() }?.pageTitle?.trim()
        return (pageTitle ?: path.ifEmpty { "/" }).take(120)
    }

    /**
     * The scene's narration, built from the steps' actions, target names and values.
     */
    private fun summarize(steps: List<ChromeStep>): String {
        // Apart from navigate, a step whose target has no name yields no beat.
        fun name(step: ChromeStep): String? = step.target?.name?.trim()?.take(60)?.let { "“$it”" }
        val beats = steps.mapNotNull { step ->
            when (step.action) {
                "navigate" -> "open ${rawPathOf(step.value ?: step.url)}"
                // A secret or blank value is never quoted.
                "fill" -> name(step)?.let {
                    val value = step.value
                    if (step.secret || value.isNullOrBlank()) "fill in $it"
                    else "type “${value.take(40)}” in $it"
                }
                "select" -> name(step)?.let { "pick “${(step.value ?: "").take(40)}” in $it" }
                "click" -> name(step)?.let { "click $it" }
                "check" -> name(step)?.let { "tick $it" }
                "uncheck" -> name(step)?.let { "untick $it" }
                "press" -> name(step)?.let { "press ${step.value ?: "Enter"} in $it" }
                else -> null
            }
        }.distinct()

        // Three beats join as "Open /a, click “Go”, then tick “Agree”". Only the first letter is
        // capitalised, and the result is capped at 400 characters.
        return when (beats.size) {
            0 -> ""
            1 -> beats.single()
            else -> beats.dropLast(1).joinToString(", ") + ", then " + beats.last()
        }.replaceFirstChar { it.uppercase() }.take(400)
    }

    /**
     * The scene's steps, leaving out secret ones. With none left, a single route step to "/"
     * carries the scene.
     */
    private fun toDemoSteps(steps: List<ChromeStep>, origin: String): List<DemoStep> {
        val demoSteps = steps
            .filter { !it.secret }
            .map { step ->
                val value = step.value?.let {
                    // A navigate within the flow's own origin is shown as a path.
                    if (step.action == "navigate") stripOrigin(it, origin) else it
                }
                DemoStep(action = step.action, target = step.target, value = value)
            }
        return demoSteps.ifEmpty { listOf(DemoStep(action = "route", value = "/")) }
    }

    /**
     * The query and fragment are ignored, so "/a?x=1" and "/a?x=2" share one group. An empty path
     * becomes "/", and a string URI cannot parse is returned unchanged.
     */
    private fun rawPathOf(url: String): String =
        runCatching { URI(url).rawPath?.ifEmpty { "/" } ?: "/" }.getOrDefault(url)

    private fun stripOrigin(value: String, origin: String): String =
        if (ChromeScript.originOf(value) == origin) value.removePrefix(origin).ifEmpty { "/" } else value
}
