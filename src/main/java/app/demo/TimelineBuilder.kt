package app.demo

import com.altatix.client.response.TimelineSegment
import com.altatix.client.response.VideoDemoTimeline
import com.altatix.demo.video.timeline.Still
import com.altatix.demo.video.timeline.TimedScene

/**
 * Builds the demo-video timeline: a compressed edit list where the cut
 * ranges of the stills collapse away and the kept source ranges of every
 * scene are laid out back to back.
 *
 * Every scene gets at least its voice duration on the screen, so the voice
 * never outruns the picture.
 */
object TimelineBuilder {
    /** Builds the timeline from the scenes, the stills and the source duration. */
    public fun buildTimeline(
        scenes: List<TimedScene>,
        duration: Long,
        stills: List<Still>,
    ): VideoDemoTimeline {
        // A negative duration is treated as zero, so the frame clamp for holds never goes below
        // zero.
        val durationFrames = msToFrames(duration.coerceAtLeast(0))
        // Scenes with no moments get no scheduled start, so they can only receive a hold segment.
        val beatScenes = scenes.filter { scene -> scene.moments.isNotEmpty() }

        // Start each scene 500 ms before its first moment, but not before the previous scene's last moment.
        val scheduled = LinkedHashMap<String, Long>()
        var previousStart = 0L
        for ((index, scene) in beatScenes.withIndex()) {
            val first = scene.moments.min()
            scheduled[scene.id] =
                if (index == 0) {
                    // The first scene starts at zero, so footage before its first moment is kept.
                    0
                } else {
                    (first - 500).coerceIn(previousStart, maxOf(previousStart, first))
                }
            // This is a running maximum, so a later scene never starts before any earlier scene's
            // last moment.
            previousStart = maxOf(previousStart, scene.moments.max())
        }

        val stillRanges = stillWindows(stills, scenes.flatMap { it.moments }, duration)

        var outFrame = 0
        val segments = mutableListOf<TimelineSegment>()
        scenes.forEachIndexed { sceneIndex, scene ->
            val nextBeatScene = beatScenes.firstOrNull { scenes.indexOf(it) > sceneIndex }
            val start = scheduled[scene.id]
            val end = if (nextBeatScene != null) scheduled.getValue(nextBeatScene.id) else duration
            val ranges =
                if (start == null) {
                    emptyList()
                } else {
                    // Edges are rounded to frames, and any range that shrinks to zero frames is
                    // dropped.
                    excludeRanges(start, end, stillRanges)
                        .map { (fromMs, toMs) ->
                            msToFrames(fromMs) to msToFrames(toMs)
                        }.filter { (from, to) -> to > from }
                }

            var kept = 0
            for ((inFrame, outEdge) in ranges) {
                segments += makeSegment(scene.id, outFrame, outEdge - inFrame, inFrame, hold = false)
                outFrame += outEdge - inFrame
                kept += outEdge - inFrame
            }

            // Keep the picture until the voice is fully spoken; a hold
            // segment covers whatever the kept ranges leave short.
            val voiceFrames = if (scene.voiceMs > 0) msToFrames(scene.voiceMs + 350) else 0
            if (voiceFrames > kept) {
                val lastKept = ranges.lastOrNull()
                // The range end is exclusive, so the hold freezes the last kept frame.
                val wanted = if (lastKept != null) lastKept.second - 1 else msToFrames(end)
                // maxOf keeps the bounds valid when the source has zero frames.
                val inFrame = wanted.coerceIn(0, maxOf(durationFrames - 1, 0))
                segments += makeSegment(scene.id, outFrame, voiceFrames - kept, inFrame, hold = true)
                outFrame += voiceFrames - kept
            }
        }
        return VideoDemoTimeline(framesToMs(outFrame), segments)
    }

    /**
     * Maps the source instant [ms] of [scene] to its timeline position: the
     * visual segment that still shows it, otherwise the next one, then the
     * scene's hold segment or the end of its last segment.
     * Returns null when the scene has no segments.
     */
    public fun resolveTimelineMs(
        timeline: VideoDemoTimeline,
        scene: String,
        ms: Long,
    ): Long? {
        val segments = timeline.segments.filter { it.scene == scene }
        if (segments.isEmpty()) return null

        val visualSegments = segments.filter { !it.hold }
        val visual =
            visualSegments.firstOrNull { segment ->
                ms >= segment.fromMs && ms < segment.fromMs + segment.lengthMs
            }
        if (visual != null) {
            // Keeps the instant's offset inside the segment.
            return visual.atMs + (ms - visual.fromMs)
        }

        // An instant inside a cut snaps forward to the next kept range.
        val upcoming = visualSegments.firstOrNull { segment -> segment.fromMs > ms }
        if (upcoming != null) {
            return upcoming.atMs
        }

        val hold = segments.firstOrNull { segment -> segment.hold }
        if (hold != null) {
            return hold.atMs
        }

        return segments
            .last()
            .let { last ->
                last.atMs + last.lengthMs
            }
    }

    /** Cut windows belonging to the stills, punched around every action (with margins). */
    private fun stillWindows(
        stills: List<Still>,
        moments: List<Long>,
        duration: Long,
    ): List<Pair<Long, Long>> {
        // Each moment is protected from 400 ms before to 600 ms after.
        val actions = moments.map { moment -> moment - 400L to moment + 600L }.sortedBy { action -> action.first }
        return stills
            .sortedBy { still -> still.fromMs }
            .flatMap { still ->
                val from = still.fromMs + 600L
                // A still that reaches the source end is cut through to the end, with no 400 ms
                // trim.
                val to = if (still.toMs < duration) still.toMs - 400L else duration

                actions
                    .fold(listOf(from to to)) { ranges, action ->
                        ranges.flatMap { (start, end) ->
                            listOf(start to minOf(end, action.first), maxOf(start, action.second) to end)
                        }.filter { (start, end) -> end > start }
                    }.filter { (start, end) -> end - start >= 300L }
            }
    }

    /** Splits [from, to) around every cut window, keeping only the real parts. */
    private fun excludeRanges(
        from: Long,
        to: Long,
        ranges: List<Pair<Long, Long>>,
    ): List<Pair<Long, Long>> =
        ranges
            .fold(listOf(from to to)) { parts, cut ->
                parts.flatMap { (start, end) ->
                    listOf(start to minOf(end, cut.first), maxOf(start, cut.second) to end)
                }.filter { (start, end) -> end > start }
            }

    private fun makeSegment(
        scene: String,
        outFrame: Int,
        length: Int,
        inFrame: Int,
        hold: Boolean,
    ): TimelineSegment {
        val atMs = framesToMs(outFrame)
        // The length is taken from the difference of the rounded edges, so adjacent segments meet
        // exactly. One frame starting at frame 1 is 67 − 33 = 34 ms, while framesToMs(1) is 33.
        val endMs = framesToMs(outFrame + length)
        return TimelineSegment(
            scene,
            atMs,
            endMs - atMs,
            framesToMs(inFrame),
            hold,
            outFrame,
            length,
            inFrame,
        )
    }

    /**
     * Converts between milliseconds and frames at 30 frames per second.
     * Every segment edge sits on a whole frame, so adjacent segments share
     * the exact same edge.
     */
    public fun msToFrames(ms: Long): Int = Math.round(ms * 30 / 1_000.0).toInt()

    public fun framesToMs(frames: Int): Long = Math.round(frames * 1_000.0 / 30)
}
