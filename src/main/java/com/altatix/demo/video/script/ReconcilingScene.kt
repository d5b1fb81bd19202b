package com.altatix.demo.video.script

import com.altatix.client.request.ChromeName
import java.nio.file.Path

/**
 * One recorded scene to reconcile: its voice, the lines asked for in it ([asked]), further
 * recorded lines ([extras]), whether the voice differs from the ask, an optional [picture] path
 * and the element [names] belonging to it.
 */
data class ReconcilingScene(
    val id: String,
    val voice: String,
    val asked: List<AskedLine>,
    val extras: List<RecordedLine>,
    val differs: Boolean,
    val picture: Path? = null,
    val names: List<ChromeName> = emptyList(),
)
