/*
 * Holds one scene's stored data and turns it into narration text or a NarratedScene request
 * object.
 */
package com.altatix.demo.video

import com.altatix.client.request.DemoStep
import com.altatix.client.request.DemoTarget
import com.altatix.client.request.NarratedScene

/**
 * A single on-disk scene payload.
 */
data class SceneFile(
    val id: String,
    val screen: List<DemoStep> = emptyList(),
    val voice: String = "",
    val say: String? = null,
    val status: String = "scripted",
    val lines: List<Int> = emptyList(),
    val steps: List<Int> = emptyList(),
    val highlight: DemoTarget? = null,
    val heard: String? = null,
    val heardOf: String? = null
) {
    /**
     * A blank say falls back to voice, so say "  " with voice " Hi " gives "Hi".
     */
    fun spoken(): String = say?.trim()?.takeIf { it.isNotEmpty() } ?: voice.trim()
    /**
     * voice and say are passed untrimmed, and the fields from status onward are left out.
     */
    fun scene(): NarratedScene = NarratedScene(id, screen, voice, say)
}
