package com.altatix.demo.video.script

/**
 * The input to reconciliation: the recording's [title] and [origin], its scenes, the recorded
 * lines that belong to no scene ([loose]) and the [guidance] text.
 */
data class Reconciling(
    val title: String,
    val origin: String,
    val scenes: List<ReconcilingScene>,
    val loose: List<RecordedLine> = emptyList(),
    val guidance: String = "",
)
