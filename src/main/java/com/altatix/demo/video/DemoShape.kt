package com.altatix.demo.video

import com.altatix.client.request.ChromeFlowRequest
import com.altatix.client.request.ChromeStep
import com.altatix.client.request.ChromeViewport
import com.altatix.client.request.DemoTarget
import com.altatix.client.response.DemoBox
import com.altatix.client.response.VideoDemoCamera
import com.altatix.client.response.VideoDemoMark
import com.altatix.client.response.VideoDemoScene
import com.altatix.client.response.VideoDemoScreenLine
import com.altatix.client.response.VideoDemoTimeline
import com.altatix.demo.video.timeline.Still
import com.altatix.demo.video.timeline.TimedScene
import app.demo.StepDescriber
import app.demo.TimelineBuilder

/**
 * Shapes a recorded session into the video demo of a DemoFile.
 */
object DemoShape {

    /** What shaping gives: what goes into the video demo, and how long it lasts. */
    data class Shaped(
        val timeline: VideoDemoTimeline?,
        val scenes: List<VideoDemoScene>,
        val lengthMs: Long,
    )

    /**
     * Builds the video demo from a DemoFile and a ChromeFlowRequest. Without a video in the request
     * the scenes follow each other by the length of their speech.
     */
    fun buildShaped(
        demo: DemoFile,
        request: ChromeFlowRequest?,
        stills: List<Still>,
        durationsById: Map<String, Long>,
        lineFor: (String) -> String,
    ): Shaped {
        // The none effect shows no click marks.
        val plainEffect = demo.effect == "none"

        val video = request?.video
        /**
         * A step before the recording start maps to 0, and one after the end maps to durationMs.
         */
        if (request != null && video != null) {
            // A step's moment counts from the start of the recording, clamped to the video's length.
            fun momentOf(step: ChromeStep): Long =
                (step.at - video.startedAt).coerceIn(0, video.durationMs)

            val scenes = demo.scenes.map { sc ->
                val steps = sc.steps.mapNotNull { request.steps.getOrNull(it) }
                TimedScene(
                    id = sc.id,
                    moments = steps.map(::momentOf),
                    voiceMs = sceneDurationMs(durationsById, demo, sc),
                )
            }
            val timeline = TimelineBuilder.buildTimeline(scenes, video.durationMs, stills)
            // The scenes' bounds come from the timeline's segments.
            var cursor = 0L
            val videoScenes = demo.scenes.map { sc ->
                // A scene without segments stands where the previous one ended.
                val pieces = timeline.segments.filter { it.scene == sc.id }
                // A scene with no segments gets zero length at the cursor. The cursor then moves
                // to this scene's end.
                val start = pieces.firstOrNull()?.atMs ?: cursor
                val piecesEnd = pieces.lastOrNull()?.let { it.atMs + it.lengthMs } ?: start
                cursor = piecesEnd
                val marks = if (plainEffect) emptyList() else sc.steps.mapNotNull { idx ->
                    // A mark is the step's box and viewport at its moment on the timeline.
                    val st = request.steps.getOrNull(idx) ?: return@mapNotNull null
                    val box = st.box ?: return@mapNotNull null
                    val vp = st.viewport ?: return@mapNotNull null
                    // A step with no box, viewport or resolved moment gets no mark. The filter
                    // below drops marks that start at or after piecesEnd.
                    val at = TimelineBuilder.resolveTimelineMs(timeline, sc.id, momentOf(st))
                        ?: return@mapNotNull null
                    // A mark lasts at most 1.5 s and never past the end of the scene.
                    VideoDemoMark(
                        atMs = at,
                        untilMs = minOf(at + 1500, piecesEnd),
                        box = box,
                        viewport = vp,
                    )
                }.filter { it.untilMs > it.atMs }

                val screen = buildScreenLines(sc)
                val spoken = lineFor(sc.id)
                VideoDemoScene(
                    id = sc.id, screen = screen,
                    voice = sc.voice, say = sc.say, status = sc.status, lines = sc.steps,
                    atMs = start, untilMs = piecesEnd,
                    audio = if (sc.id in durationsById) spoken else null,
                    audioMs = durationsById[sc.id],
                    heard = sc.heard,
                    highlight = sc.highlight,
                    box = sc.highlight?.let {
                        findHighlightMark(it, sc, nextStepIndex(demo.scenes, sc), request, timeline, start, piecesEnd, ::momentOf)
                    },
                    rings = marks,
                    // Cameras only for the zoom effect.
                    camera = if (demo.effect == "zoom") buildCameras(marks, start, piecesEnd, video.width, video.height) else emptyList(),
                )
            }
            // lengthMs is the timeline's length.
            return Shaped(timeline, videoScenes, timeline.durationMs)
        }
        // Without a video the scenes run back to back, each its speech plus a 350 ms gap.
        var sceneStart = 0L
        val scenes = demo.scenes.map { sc ->
            val d = sceneDurationMs(durationsById, demo, sc)
            // A silent scene takes no time and shares its start with the next one. The 350 ms gap
            // is added only after speech.
            val dur = if (d > 0) d + 350 else 0
            val screen = buildScreenLines(sc)
            val spoken = lineFor(sc.id)
            val s = VideoDemoScene(
                id = sc.id,
                screen = screen,
                voice = sc.voice,
                say = sc.say,
                status = sc.status,
                lines = sc.steps,
                atMs = sceneStart,
                untilMs = sceneStart + dur,
                audio = if (sc.id in durationsById) spoken else null,
                audioMs = durationsById[sc.id],
                heard = sc.heard,
                highlight = sc.highlight,
            )
            sceneStart += dur
            s
        }
        /**
         * sceneStart now holds the sum of all scene durations.
         */
        return Shaped(null, scenes, sceneStart)
    }

    /**
     * The scene's highlight: the target is looked for among the scene's own steps first and, when
     * not found there, in the first later step that has names.
     */
    private fun findHighlightMark(
        target: DemoTarget,
        sc: SceneFile,
        nextIndex: Int,
        request: ChromeFlowRequest,
        timeline: VideoDemoTimeline,
        from: Long,
        end: Long,
        momentAt: (ChromeStep) -> Long,
    ): VideoDemoMark? {
        // Each mark spans from the previous resolved step moment to this step's moment. The first
        // mark starts at the scene start.
        var atMs = from
        sc.steps.forEach { idx ->
            val step = request.steps.getOrNull(idx) ?: return@forEach
            // A step outside the timeline is skipped.
            val next = TimelineBuilder.resolveTimelineMs(timeline, sc.id, momentAt(step)) ?: return@forEach
            target.findTargetBox(step)?.let { (box, viewport) ->
                return VideoDemoMark(
                    atMs = atMs,
                    untilMs = next.coerceAtLeast(atMs + 800).coerceAtMost(end),
                    box = box,
                    viewport = viewport,
                ).takeIf { it.untilMs > it.atMs }
            }
            atMs = next
        }

        val anchor = request.steps.drop(nextIndex).firstOrNull { step ->
            step.names.isNotEmpty()
        } ?: return null
        val (box, viewport) = target.findTargetBox(anchor) ?: return null
        // The fallback anchor shows 600 ms after the last resolved step moment, or from the scene
        // start when the scene has no steps.
        val start = if (sc.steps.isEmpty()) from else (atMs + 600).coerceAtMost(end)
        return VideoDemoMark(start, end, box, viewport).takeIf { it.untilMs > it.atMs }
    }

    /** The index of the first step after the scene's steps (or after those of the scenes before it). */
    private fun nextStepIndex(scenes: List<SceneFile>, sc: SceneFile): Int {
        // Steps are indices into request.steps, so the next index follows the highest one.
        sc.steps.maxOrNull()?.let { return it + 1 }
        // Scenes are compared by reference, so an equal copy earlier in the list does not stop the
        // walk. With no steps before, the result is index 0.
        val before = scenes.takeWhile { it !== sc }.flatMap { it.steps }.maxOrNull() ?: -1
        return before + 1
    }

    private val whitespace = Regex("\\s+")

    /**
     * Example: "  Save   File " equals "save file".
     */
    private fun equalIgnoreWhitespace(a: String, b: String): Boolean =
        a.trim().lowercase().replace(whitespace, " ") ==
            b.trim().lowercase().replace(whitespace, " ")

    /**
     * Cameras zooming toward the marks: the box's centre in the video frame's coordinates, at a
     * scale from 1.15 to 1.6.
     */
    fun buildCameras(marks: List<VideoDemoMark>, from: Long, end: Long, vw: Int, vh: Int): List<VideoDemoCamera> {
        val cams = marks.mapNotNull { m ->
            val box = m.box
            val vp = m.viewport
            // Zero sizes would divide by zero in the scale and coordinate math below.
            if (vp.width <= 0 || vp.height <= 0 || box.width <= 0.0 || box.height <= 0.0) {
                return@mapNotNull null
            }
            // The box is mapped into the video frame's coordinates.
            val targetW = if (vw > 0) vw.toDouble() else vp.width.toDouble()
            val targetH = if (vh > 0) vh.toDouble() else vp.height.toDouble()
            // The viewport is fitted inside the frame and centred. For example, 1280x800 into
            // 1920x1080 gives scale min(1.5, 1.35) = 1.35, offsetX 96 and offsetY 0.
            val containScale = minOf(targetW / vp.width.toDouble(), targetH / vp.height.toDouble())
            val offsetX = (targetW - vp.width * containScale) / 2
            val offsetY = (targetH - vp.height * containScale) / 2
            val centerX = box.x + box.width / 2
            val centerY = box.y + box.height / 2
            val framedX = offsetX + centerX * containScale
            val framedY = offsetY + centerY * containScale
            // The target fills up to 60% of the viewport, at a scale of at most 1.6; a slight zoom
            // is not made.
            val scale = minOf(0.6 * vp.width / box.width, 0.6 * vp.height / box.height).coerceAtMost(1.6)
            if (scale < 1.15) return@mapNotNull null
            VideoDemoCamera(
                atMs = (m.atMs - 350).coerceAtLeast(from),
                untilMs = (m.atMs + 1900).coerceAtMost(end),
                x = framedX / targetW,
                y = framedY / targetH,
                scale = scale,
                transitionMs = 450,
            )
        }.sortedBy { it.atMs }

        // Each hold is cut at the start of the next camera, holds that are too short are dropped,
        // and the transition is at most half the hold.
        val clipped = cams.mapIndexed { i, c ->
            val next = cams.getOrNull(i + 1)
            // Cameras are sorted by atMs, so only the next camera can start inside this hold. Its
            // start cuts the hold short, and a later start leaves the hold as is.
            c.copy(untilMs = next?.atMs?.takeIf { it < c.untilMs } ?: c.untilMs)
        }.filter { it.untilMs - it.atMs >= 700 }
        // The transition is at most half the hold. A 700 ms hold gets 350 ms, and a 2250 ms hold
        // keeps 450 ms.
        return clipped.map { c -> c.copy(transitionMs = minOf(450, (c.untilMs - c.atMs) / 2)) }
    }

    /**
     * A rough estimate of how long speech lasts, from its number of words.
     */
    fun estimateSpeechMs(text: String, decorated: Boolean): Long {
        val words = text.trim().split(whitespace).count { it.isNotEmpty() }
        // Example: 10 words give 4440 ms decorated or 3000 ms plain, and 3 words give 1332 ms or
        // 1500 ms. Blank text counts as 0 words, giving 0 ms decorated or 1500 ms plain.
        return if (decorated) words * 444L else (words * 300L).coerceAtLeast(1500L)
    }

    /** How long a scene's voice lasts: its duration from the map, else an estimate from its words. */
    private fun sceneDurationMs(durationsById: Map<String, Long>, demo: DemoFile, sc: SceneFile): Long =
        if (sc.spoken().isBlank()) 0 else durationsById[sc.id] ?: estimateSpeechMs(sc.spoken(), demo.voice != null)

    /**
     * The scene's screen lines, each step described; a line is marked done (line >= 0) only for
     * scenes not in the scripted status.
     */
    private fun buildScreenLines(sc: SceneFile): List<VideoDemoScreenLine> =
        sc.screen.mapIndexed { i, s ->
            VideoDemoScreenLine(
                s.action, s.target, s.value, StepDescriber.describeDemoStep(s),
                sc.lines.getOrNull(i)?.let { it >= 0 }.takeIf { sc.status != "scripted" },
            )
        }

    /**
     * The target's box in a step: the name matches ignoring case and whitespace, and the role too
     * when the target has one.
     */
    private fun DemoTarget.findTargetBox(step: ChromeStep): Pair<DemoBox, ChromeViewport>? {
        // The first matching name wins. A blank role on the target matches any role.
        val hit = step.names.firstOrNull { ref ->
            equalIgnoreWhitespace(ref.name, name) &&
                (role.isNullOrBlank() || ref.role.equals(role, ignoreCase = true))
        } ?: return null
        val vp = step.viewport ?: return null
        return hit.box to vp
    }
}
