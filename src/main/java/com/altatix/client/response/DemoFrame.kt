package com.altatix.client.response

/** What a checkpoint's picture shows: its viewport, scale, scroll and the named boxes on it. */
data class DemoFrame(
    val width: Int,
    val height: Int,
    val deviceScaleFactor: Double,
    val scrollX: Double,
    val scrollY: Double,
    val boxes: Map<String, DemoBox> = emptyMap(),
)
