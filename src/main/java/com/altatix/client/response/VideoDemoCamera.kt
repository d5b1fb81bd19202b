package com.altatix.client.response

/** A zoom toward ([x], [y]), fractions of the video frame, held from [atMs] until [untilMs]. */
data class VideoDemoCamera(
    val atMs: Long,
    val untilMs: Long,
    val x: Double,
    val y: Double,
    val scale: Double,
    val transitionMs: Long,
)
