package com.altatix.client.response

/** One captured scene: when it was taken, in ms since the capture began, and its picture. */
data class DemoCheckpoint(
    val id: String,
    val title: String,
    val startMs: Long,
    val endMs: Long,
    val frame: DemoFrame,
    val image: DemoAsset,
)
