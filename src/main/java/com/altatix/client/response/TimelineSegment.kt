package com.altatix.client.response

/**
 * One piece of a demo video's timeline: [lengthMs] of the take from [fromMs] placed at [atMs] of the
 * timeline; a [hold] freezes one frame. The frame fields are the same at 30 frames per second.
 */
data class TimelineSegment(
    val scene: String,
    val atMs: Long,
    val lengthMs: Long,
    val fromMs: Long,
    val hold: Boolean,
    val atFrame: Int,
    val frames: Int,
    val fromFrame: Int,
)
