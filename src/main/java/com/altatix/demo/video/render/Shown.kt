package com.altatix.demo.video.render

/**
 * Everything shown over one frame window: the text, and the ring and box around its target —
 * either, or both, or neither.
 */
data class Shown(
    val from: Int,
    val until: Int,
    val text: String? = null,
    val ring: Placed? = null,
    val box: Placed? = null,
) {
    /**
     * Whitespace-only text counts as absent here, like null.
     */
    val blank: Boolean get() = text.isNullOrBlank() && ring == null && box == null
}
