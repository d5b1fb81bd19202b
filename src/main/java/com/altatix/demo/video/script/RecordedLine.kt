package com.altatix.demo.video.script

/**
 * One recorded line: the step it belongs to, its text and the page shown during the step.
 */
data class RecordedLine(
    val step: Int,
    val text: String,
    /** Screen label shown during the step; empty by default. */
    val page: String = "",
)
