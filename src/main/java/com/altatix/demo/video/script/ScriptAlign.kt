package com.altatix.demo.video.script

import com.altatix.client.request.ChromeStep
import com.altatix.client.request.DemoTarget
import com.altatix.client.request.NarratedScene
import com.github.difflib.DiffUtils
import app.demo.StepDescriber
import java.net.URI

/**
 * Aligns the script the storyteller *asks* for (`scenes[].screen`) against what the browser
 * *actually does* (recorded `steps`), preserving the storyteller's order:
 *
 * 1. **Bulk align** with `java-diff-utils` over the two act sequences.
 * 2. **Local repair** — recover lines the diff missed by matching an unused chrome step.
 * 3. **Leftover** chrome steps are grouped by the scene of their nearest aligned neighbour;
 *    those with no neighbour at all are returned separately.
 */
object ScriptAlign {

    /** The comparable shape of one step. For recorded steps `value` falls back to the URL. */
    data class Act(val action: String, val target: DemoTarget?, val value: String?)

    private data class Asked(val scene: Int, val line: Int, val act: Act)

    // ── match ---------------------------------------------------------------------------

    /**
     * Two acts match when their normalized actions agree and, for `navigate`, their paths
     * agree; otherwise both need a target and the normalized target names must agree.
     */
    fun sameAct(a: Act, b: Act): Boolean {
        if (normalizeAction(a.action) != normalizeAction(b.action)) return false
        if (a.action == "navigate") return normalizePath(a.value) == normalizePath(b.value)
        val aTarget = a.target ?: return false
        val bTarget = b.target ?: return false
        return normalizeName(aTarget.name) == normalizeName(bTarget.name)
    }

    private val POINT_ACTIONS = setOf("click", "check", "uncheck", "select")
    private val WHITESPACE = Regex("\\s+")

    /** `click`, `check`, `uncheck` and `select` all align as one `point` action. */
    private fun normalizeAction(action: String): String =
        if (action in POINT_ACTIONS) "point" else action

    /**
     * Trimmed, with straight and curly quotes stripped from both ends, lowercased and
     * whitespace-collapsed.
     */
    private fun normalizeName(s: String): String =
        s.trim()
            .trim('"', '\'', '“', '”', '‘', '’')
            .lowercase()
            .replace(WHITESPACE, " ")

    /**
     * Reduces a URL to its raw path without trailing slashes, so `/v1/article` and
     * `/v1/article/` compare equal; the root stays `"/"`. Without a usable path the
     * trimmed input is returned.
     */
    private fun normalizePath(raw: String?): String {
        val s = raw ?: ""
        // URI throws on malformed input, so this falls back to the trimmed text. Opaque forms have
        // a null path and fall back the same way.
        val path = runCatching { URI(s.trim()).rawPath }
            .getOrNull()
            ?.takeIf { it.isNotEmpty() }
        if (path != null) {
            // "/v1/article/?q=1" becomes "/v1/article". "/" trims to empty and is restored below.
            val trimmed = path.trimEnd('/')
            return if (trimmed.isEmpty()) "/" else trimmed
        }
        return s.trim()
    }

    // ── align ---------------------------------------------------------------------------

    /**
     * Final assignment. Default = bulk alignment. Local repair only touches the misses.
     */
    fun align(scenes: List<NarratedScene>, steps: List<ChromeStep>): Alignment {
        val asked = buildList {
            scenes.forEachIndexed { s, sc ->
                sc.screen.forEachIndexed { i, line ->
                    add(Asked(s, i, Act(line.action, line.target, line.value)))
                }
            }
        }
        // Recorded navigations may carry only a URL, so the URL stands in as the value compared by
        // normalizePath.
        val chrome = steps.map { Act(it.action, it.target, it.value ?: it.url) }

        // 1. Bulk align: choose the chrome index for each asked line.
        val chromeFor = arrayOfNulls<Int>(asked.size)
        var ai = 0
        var ci = 0
        // The diff uses sameAct as its equality test, so each delta marks a stretch of asked lines
        // and chrome steps that did not match.
        val deltas = DiffUtils.diff(asked.map { it.act }, chrome) { a, b -> sameAct(a, b) }.deltas
        for (delta in deltas.sortedBy { it.source.position }) {
            // Positions between deltas are equal runs, so asked and chrome indices advance
            // together. Asked lines inside a delta stay null for repair.
            while (ai < delta.source.position) chromeFor[ai++] = ci++
            ai += delta.source.size()
            ci += delta.target.size()
        }
        // Whatever follows the last delta is one more equal run. Both bounds are checked so
        // neither array overruns.
        while (ai < asked.size && ci < chrome.size) chromeFor[ai++] = ci++

        // 2. Local repair: lines the diff missed land here via an unused matching step.
        val used = chromeFor.filterNotNull().toMutableSet()
        val repaired = mutableSetOf<Int>()
        asked.forEachIndexed { idx, a ->
            if (chromeFor[idx] != null) return@forEachIndexed
            // Takes the first unused match anywhere in the recording, ignoring order. That is why
            // its scene is marked reordered.
            val hit = chrome.indices.firstOrNull { it !in used && sameAct(a.act, chrome[it]) }
                ?: return@forEachIndexed
            chromeFor[idx] = hit
            used += hit
            repaired += a.scene
        }

        // chrome index -> the scene of the asked line it was aligned with
        val ownerOf = sortedMapOf<Int, Int>()
        asked.forEachIndexed { idx, a -> chromeFor[idx]?.let { ownerOf[it] = a.scene } }

        // 3. Leftover steps → their nearest neighbour's scene (null key if there is none).
        val leftover = steps.indices.filter {
            // Steps StepDescriber cannot describe are dropped rather than reported.
            it !in used && StepDescriber.describeChromeStep(steps[it]) != null
        }
        val leftoverBySeg = LinkedHashMap<Int?, MutableList<Int>>()
        for (i in leftover) {
            // Prefers the nearest aligned step before i and falls back to the one after. The key
            // is null only when nothing aligned at all.
            val owner = ownerOf.headMap(i).values.lastOrNull()
                ?: ownerOf.tailMap(i).values.firstOrNull()
            leftoverBySeg.getOrPut(owner) { mutableListOf() } += i
        }

        val scenesAligned = scenes.mapIndexed { s, scene ->
            val chromeIds = asked.indices
                .filter { asked[it].scene == s }
                .map { chromeFor[it] }
            val tail = leftoverBySeg[s] ?: emptyList()
            // Precedence matters here. A scene with a missing line is skipped even if it was also
            // repaired or has extras.
            val status = when {
                chromeIds.any { it == null } -> "skipped"
                s in repaired -> "reordered"
                tail.isNotEmpty() -> "extra"
                else -> "done"
            }
            AlignedScene(scene.id, chromeIds, tail, status)
        }

        return Alignment(scenesAligned, leftoverBySeg[null] ?: emptyList())
    }
}
