package com.altatix.demo.video.render

import com.altatix.client.response.TimelineSegment
import java.nio.file.Path

/**
 * One clip of the edit, in plain frames.
 *
 * [camera] holds framing keyframes; an empty list means no camera moves.
 */
data class SceneCut(
    val id: String,
    val segments: List<TimelineSegment>,
    val shown: List<Shown>,
    val audio: Path? = null,
    /** The output time this clip begins at, in milliseconds. */
    val atMs: Long = 0,
    val effect: String = "highlight",
    val camera: List<Move> = emptyList(),
) {
    /**
     * Summed on every read; an empty segment list gives 0. Shown and camera ranges play no part in
     * it.
     */
    val frames: Int get() = segments.sumOf { it.frames }

    /**
     * One camera keyframe over a frame range.
     */
    data class Move(val from: Int, val until: Int, val x: Double, val y: Double, val zoom: Double, val ease: Int)
}
