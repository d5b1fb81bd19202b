/*
 * Edits asked of a narrated demo: scene edits, title, voice, effect.
 */
package com.altatix.client.request

data class VideoDemoEdit(
    val scenes: List<VideoDemoSceneEdit> = emptyList(),
    val title: String? = null,
    val voice: String? = null,
    val effect: String? = null,
)
